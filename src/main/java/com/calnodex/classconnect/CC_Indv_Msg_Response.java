/*
 * Shows the replies to one parent message and lets the user answer it. loadItems reads the parent
 * and its newest ten replies into the items list that backs MessageResponseAdapter2, and may add
 * an "ads" row. Scrolling near the top pages in older replies through loadMoreItems. Two
 * registered receivers append replies that arrive later. The send button encrypts text, or copies
 * a picked file, into a new MessageRecord, stores it, bumps the parent's response count and
 * broadcasts it to the connection side. A context menu views, opens, deletes or recalls single
 * rows, and attachPath/driveUri hold a pending attachment across recreation.
 */
package com.calnodex.classconnect;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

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
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Each row is a MessageThread: name holds the reply's message id (or "ads"), subject the shown
 * text, owner the formatted time and photoUrl the record's preview.
 */
public class CC_Indv_Msg_Response extends AppCompatActivity {

    private static final String LOGTAG = "CC_Indv_Msg_Response";

    /**
     * Set to this in onCreate and handed to the adapter as its owner.
     */
    public CC_Indv_Msg_Response instance= null;
    MessageResponseAdapter2 adapter;
    /**
     * Shared with the adapter, so every add, insert, remove or clear here must be followed by
     * notifyDataSetChanged. Oldest shown reply sits at index 0 and the newest at the end.
     */
    public ArrayList<MessageThread> items = new ArrayList<>();
    /**
     * The parent record; its altKey, bodyType, category and group supply the routing keys for
     * every reply sent from this screen.
     */
    MessageRecord threadMessage;
    ListView listView;

    public Context appContext;
    AppSession utils;
    DataStore database;

    TextView titleView;
    ImageButton sendButton, cameraButton, attachButton;
    CharSequence titleText;
    String messageId, groupId, schoolId;
    /**
     * Guards against starting a second page fetch while one runs; onScroll sets it and
     * loadMoreItems clears it on both of its exits.
     */
    boolean fetchPending=false;
    boolean hasCamera=false;
    int cameraCount=0;
    /**
     * Latch so only one fetch happens each time the first visible row reaches position 2; onScroll
     * clears it once the list moves away.
     */
    boolean loadingMore=false;
    /**
     * True when the school type gives no input controls; onResume then leaves the buttons alone.
     */
    boolean readOnly=false;

    /**
     * Copied from the parent's getOwnFlag; only 0 and 1 select routing keys in the camera and send
     * handlers.
     */
    int threadType =0;
    /**
     * otherId1 and otherId2 start as the parent's altKey and bodyType; whichever equals userId is
     * replaced by ownKey (the parent's category) in loadItems.
     */
    String otherId1="", otherId2="", ownKey="", userId="";
    /**
     * Preview of the last row built, copied into that row's photoUrl.
     */
    String  lastPreview="";

    /**
     * Request code of the document picker, matched again in onActivityResult.
     */
    int attachRequestCode=1370;
    /**
     * Local path of a picked file waiting to be sent; saved in instance state and cleared after a
     * send.
     */
    private String attachPath=null;
    /**
     * Drive document waiting to be sent; if both this and attachPath are set, the send handler
     * uses this one.
     */
    private Uri driveUri=null;

    /**
     * Adds picture replies announced by "CC_FromPictureToActivity", as registered in onCreate.
     */
    private BroadcastReceiver pictureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message_id = intent.getStringExtra("cc_msgid");
            intent.getStringExtra("cc_sid");
            String gid = intent.getStringExtra("cc_gid");
            // Pictures for other groups are ignored.
            if(groupId.equals(gid)==false) return;
            MessageRecord  message = database.getMessage(message_id);
            if (message != null) {
                // A reply's sender field holds its parent's id (deleteMessage relies on the same
                // field), so replies to other threads are dropped.
                if(messageId.equals(message.getSender())==false) {
                    return;
                }
                long when = message.getTimestamp();
                Date date = new Date(when);
                // Formats as two-digit day/month/year and 24-hour time, the same pattern every row
                // uses.
                DateFormat df = new SimpleDateFormat("dd/MM/yy HH:mm");
                String formattedDate = df.format(date);

                lastPreview = message.preview;

                MessageThread s;
                s = new MessageThread();
                s.setName(message_id);
                // Picture rows take attachmentName as it is, while text rows decrypt it.
                s.setSubject(message.attachmentName);
                s.setOwner(formattedDate);
                s.setPhotoUrl(lastPreview);

                // New replies go to the end; refreshList then scrolls to the last row.
                items.add(s);
                refreshList();
            }
            else{
                LogConfig.logWarn(LogConfig.Module.MOD_MSG_INDV_RESP,LOGTAG,"For some reason, image msg is still not in DB");
            }
        }
    };

    /**
     * Adds text replies announced by "CC_RespToActivity"; unlike pictureReceiver it does not
     * filter by group.
     */
    private BroadcastReceiver responseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message_id = intent.getStringExtra("bmsgid");
            intent.getStringExtra("bruid");
            MessageRecord  message = database.getMessage(message_id);
            if (message != null) {
                if(messageId.equals(message.getSender())==false) {
                    return;
                }
                long when = message.getTimestamp();
                Date date = new Date(when);
                DateFormat df = new SimpleDateFormat("dd/MM/yy HH:mm");
                String formattedDate = df.format(date);

                lastPreview= message.preview;

                MessageThread s;
                String title = "";
                s = new MessageThread();
                s.setName(message_id);

                // Records with size above 1 or a blank attachmentName get the update notice
                // instead of decrypted text.
                if (message.getSize() > 1 || message.attachmentName == null || message.attachmentName.trim().isEmpty()) {
                    title = "This message was generated using a newer version of the app. Please update your app to the latest version to be able to read this message";
                }
                else {
                    String message_text = "";
                    try {
                        // The message id is the first argument, matching encryptString(result_key,
                        // text) in the send handler. A decrypt failure drops the broadcast and
                        // adds no row.
                        message_text = AppSession.decryptString(message_id, message.attachmentName);
                    } catch (Exception e) {
                        LogConfig.logError(LogConfig.Module.MOD_MSG_INDV_RESP, LOGTAG, "Decrypt Exception");
                        return;
                    }
                    title =message_text;
                }

                s.setSubject(title);
                s.setOwner(formattedDate);
                s.setPhotoUrl(lastPreview);

                items.add(s);
                refreshList();
            }
            else{
                LogConfig.logWarn(LogConfig.Module.MOD_MSG_INDV_RESP,LOGTAG,"For some reason, msg is still not in DB");
            }
        }
    };

    /**
     * Appends the row for a reply just stored by the send handler, read back from the database. A
     * blank attachmentName gives an empty subject here instead of the update notice, and size is
     * not checked.
     */
    public void updateDisplay(String message_id, int update) {

        MessageRecord message = database.getMessage(message_id);
        if (message != null) {
            long when = message.getTimestamp();
            Date date = new Date(when);
            DateFormat df = new SimpleDateFormat("dd/MM/yy HH:mm");
            String formattedDate = df.format(date);

            MessageThread s ;
            s = new MessageThread();
            s.setName(message_id);
            String title = "";
            lastPreview = message.preview;

            if (message.attachmentName != null && !message.attachmentName.trim().isEmpty()) {
                String message_text = "";
                try {
                    message_text = AppSession.decryptString(message_id, message.attachmentName);
                } catch (Exception e) {
                    LogConfig.logError(LogConfig.Module.MOD_MSG_INDV_RESP, LOGTAG, "Decrypt Exception");
                    return;
                }
                title= message_text;
            }
            s.setSubject(title);
            s.setOwner(formattedDate);
            s.setPhotoUrl(lastPreview);

            items.add(s);
            refreshList();

        }
            else{
                LogConfig.logWarn(LogConfig.Module.MOD_MSG_INDV_RESP,LOGTAG,"updateDisplay, For some reason, message is still not in DB");
            }
    }

    /**
     * Opens a message's stored file in an outside viewer. A row with no file name, or whose built
     * path does not exist, does nothing. A missing viewer or an IOException from the path builder
     * shows a toast.
     */
    public void openAttachment(String msg_id) {
        MessageRecord  mmsg = database.getMessage(msg_id);
        String fileName = mmsg.getFileName();
        if (fileName!= null && fileName.isEmpty() == false) {
            try {
                boolean iimage = AppSession.isImageFile(fileName);
                String fName = AppSession.buildAttachmentPath(iimage, fileName, null);
                File fFile = new File(fName);
                if (fFile.exists()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The content URI with FLAG_GRANT_READ_URI_PERMISSION lets the viewer read the
                    // file; the MIME type comes from the file's path.
                    intent.setDataAndType(AppSession.contentUri(getApplicationContext(), fFile), AppSession.getMimeType(fFile.getAbsolutePath()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(appContext, "Can't open Document. Viewer not available", Toast.LENGTH_SHORT).show();
                        LogConfig.logError(LogConfig.Module.MOD_MSG_RESP, "CC_Indv_Msg_Resp", "File Viewer Exception" + ex.toString());
                    }
                }
            } catch (IOException e) {
                Toast.makeText(appContext, " Cannot open the file", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Handles a tap on the row at position. The ad row opens its URL, or else its address. Other
     * rows open their attachment only when the row's count is 1 or its hidden flag is set, the
     * same flags the context menu checks.
     */
    public void onResponseClicked(int position) {
        MessageThread re = items.get(position);
        String msg_id = re.getName();
        MessageRecord mmsg;

        if (msg_id.equals("ads")) {
            // For the ad row the ad's id is read from the row's pages value.
            AdItem mad = database.getAd(re.getPages());
            String url = mad.getUrl();
            String addr = mad.getAddress();
            // An empty URL falls back to the address, and nothing happens when both are empty.
            if (url.equals("") == true) {
                if (addr.equals("") == false) {
                    utils.openAttachment(getApplicationContext(), addr);
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        } else {
            mmsg = database.getMessage(msg_id);
            String fileName = mmsg.getFileName();
            if (fileName!= null && fileName.isEmpty() == false) {
                // Rows with a file name but neither flag set do not react to a tap.
                if(re.getCount() != 1 && re.isHidden()==false) return;

                try {
                    boolean iimage = AppSession.isImageFile(fileName);
                    String fName = AppSession.buildAttachmentPath(iimage, fileName, null);
                    File fFile = new File(fName);

                    if (fFile.exists()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(AppSession.contentUri(getApplicationContext(), fFile), AppSession.getMimeType(fFile.getAbsolutePath()));
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(appContext, "Can't open Document. Viewer not available", Toast.LENGTH_SHORT).show();
                            LogConfig.logError(LogConfig.Module.MOD_MSG_RESP, "CC_Msg_Resp", "File Viewer Exception" + ex.toString());
                        }
                    }
                } catch (IOException e) {
                    Toast.makeText(appContext, " Cannot open the file", Toast.LENGTH_SHORT).show();
                }

            }
        }
    }

    /**
     * Fetches up to ten older replies starting at fetchOffset and inserts them above the current
     * rows. With no valid user key it only clears fetchPending.
     */
    private void loadMoreItems(int fetchOffset) {
        MessageThread s;
        String uid = utils.getUserKey();
        // null, "0" and "CCTMPUID00" all count as no user key yet, as in loadItems.
        if( uid == null || uid ==  "0" || uid.equals("CCTMPUID00")) {
            fetchPending = false;
            return;
        }

        // Re-read so threadMessage is current before paging.
        threadMessage = database.getMessage(messageId);

        ArrayList<MessageRecord> thMes = database.getRepliesForMessage(messageId, 10, fetchOffset);

        if(thMes != null) {
            LogConfig.logDebug(LogConfig.Module.MOD_MSG_INDV_RESP, LOGTAG,"additems: UID is " + uid + " and num msgs is " + thMes.size());
            for (int i = 0; i < thMes.size(); i++) {
                String message_text = "", title = "";

                // Older replies are inserted at the top of the list
                int itemPosition = thMes.size()-i-1;
                String enc_text = thMes.get(itemPosition).getAttachmentName();
                title = thMes.get(itemPosition).getMessageId();

                long when = thMes.get(itemPosition).getTimestamp();
                Date date = new Date(when);
                DateFormat df = new SimpleDateFormat("dd/MM/yy HH:mm");
                String formattedDate = df.format(date);

                s = new MessageThread();
                lastPreview = thMes.get(itemPosition).preview;

                // Same rules as loadItems; here a decrypt failure shows the update notice instead
                // of dropping the row.
                if (thMes.get(itemPosition).getSize() > 1 || enc_text == null || enc_text.trim().isEmpty()) {
                    message_text = "This message was generated using a newer version of the app. Please update your app to the latest version to be able to read this message";
                } else {
                    try {
                        message_text = AppSession.decryptString(title, enc_text);
                    } catch (Exception e) {
                        LogConfig.logError(LogConfig.Module.MOD_MSG_INDV_RESP, LOGTAG, "Decrypt Exception");
                        message_text = "This message was generated using a newer version of the app. Please update your app to the latest version to be able to read this message";
                    }
                }

                s.setSubject(message_text);
                s.setName(title);
                s.setOwner(formattedDate);
                s.setPhotoUrl(lastPreview);

                // Inserting at i while reading backwards keeps the batch in the same order
                // loadItems uses: for a fetch [a,b,c] the list becomes [c,b,a, earlier rows...].
                items.add(i, s);
            }
            // Keeps the view near where the user was. After ten inserted rows, selection moves to
            // index 12, just past the new batch.
            final int selectPosition = thMes.size() + 2;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                    listView.setSelection(selectPosition);
                }
            });
        }
        fetchPending = false;
    }

    /**
     * Reads the thread ids from the launching intent, sets up the session and database, loads the
     * parent, the title and the first ten replies, and adds the ad row when allowed. onCreate and
     * every onResume call it, so items must be cleared before a repeat call.
     */
    public void loadItems() {

        MessageThread s;
        Intent intent = getIntent();
        messageId = intent.getStringExtra("pmsg_id");
        schoolId = intent.getStringExtra("sid");
        groupId= intent.getStringExtra("gid");

        appContext = getApplicationContext();
        utils= AppSession.getInstance();
        utils.initData(this);
        utils.flushPending();
        database = DataStore.getInstance(appContext);

        String uid = utils.getUserKey();
        // Returns before threadMessage, titleText or any row is set, leaving an empty list.
        if( uid == null || uid ==  "0" || uid.equals("CCTMPUID00")) {
            LogConfig.logWarn(LogConfig.Module.MOD_MSG_INDV_RESP, LOGTAG,"UID is not yet initialized and is 0");
            return;
        }

        threadMessage = database.getMessage(messageId);
        threadType= threadMessage.getOwnFlag();
        otherId1 = threadMessage.altKey;
        otherId2= threadMessage.bodyType;
        ownKey= threadMessage.category;
        userId=uid;
        // For example, when the user's key equals altKey, otherId1 becomes the category and
        // otherId2 stays bodyType; when it matches neither, both stay as read.
        if(userId.equals(otherId1)){
            otherId1=ownKey;
        }
        else if (userId.equals(otherId2)){
            otherId2= ownKey;
        }

        String titleText ="";
        // A parent that cannot be shown gives an empty title; a decrypt failure returns before any
        // reply is loaded.
        if(threadMessage.getSize() > 1 || threadMessage.getAttachmentName() == null || threadMessage.getAttachmentName().trim().isEmpty()) {
            titleText="";
        }
        else{
            try {
                String enc_text = threadMessage.getAttachmentName();
                titleText = AppSession.decryptString(messageId, enc_text);

            } catch (Exception ex) {
                LogConfig.logError(LogConfig.Module.MOD_MSG_INDV_RESP, LOGTAG, "Decrypt Exception");
                return;
            }
        }

        // A 45-character title becomes its first 30 characters plus "...", 33 in all.
        if(titleText.length() > 30) {
            titleText = titleText.substring(0, 30);
            titleText=titleText + "...";
        }
        this.titleText=titleText;
        ArrayList<MessageRecord> thMes = database.getRepliesForMessage(messageId, 10, 0);
        if (thMes != null) {
            LogConfig.logDebug(LogConfig.Module.MOD_MSG_INDV_RESP, LOGTAG, "UID is " + uid + " and num msgs is " + thMes.size());
            for (int i = 0; i < thMes.size(); i++) {
                String message_text = "", title = "";
                // Reading from the end reverses the database's order, so the last record returned
                // becomes the first row.
                int itemPosition = thMes.size() - i - 1;
                String enc_text = thMes.get(itemPosition).getAttachmentName();
                title= thMes.get(itemPosition).getMessageId();
                lastPreview= thMes.get(itemPosition).preview;

                long when = thMes.get(itemPosition).getTimestamp();
                Date date = new Date(when);
                DateFormat df = new SimpleDateFormat("dd/MM/yy HH:mm");
                String formattedDate = df.format(date);

                s = new MessageThread();

                if (thMes.get(itemPosition).getSize() > 1 || enc_text == null || enc_text.trim().isEmpty()) {
                    message_text = "This message was generated using a newer version of the app. Please update your app to the latest version to be able to read this message";
                } else {
                    try {
                        message_text = AppSession.decryptString(title, enc_text);
                    } catch (Exception e) {
                        LogConfig.logError(LogConfig.Module.MOD_MSG_INDV_RESP, LOGTAG, "Decrypt Exception");
                        message_text = "This message was generated using a newer version of the app. Please update your app to the latest version to be able to read this message";
                    }
                }

                s.setSubject(message_text);
                s.setName(title);
                s.setOwner(formattedDate);
                s.setPhotoUrl(lastPreview);

                items.add(s);
            }

            // No ad row when the school's option flag 0x100 is set or ads are off for the school
            int ftoption = database.getSchool(schoolId).getOptions();

            // For example, options 0x104 have bit 0x100 set, so no ad row is added and the last
            // reply is selected.
            if ((ftoption & 0x100) != 0 || database.hasNoAdsForSchool(schoolId)==true) {
                listView.setSelection(thMes.size()-1);
                return;
            }

            // The "ads" name marks this row for onResponseClicked, the scroll offset and the
            // context menu.
            s = new MessageThread();
            s.setName("ads");
            s.setOwner("");
            items.add(s);

            // With ten replies the ad row sits at index 10, and selection goes to index 8.
            listView.setSelection(thMes.size()-2);
        }
    }

    /**
     * Redraws the list and scrolls to its last row on the UI thread, whichever thread calls it.
     */
    private void refreshList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                listView.setSelection(adapter.getCount()-1);
            }
        });
    }

    /**
     * Order matters: the list view and adapter must exist before loadItems, which calls
     * setSelection, and titleView is filled only after loadItems has computed titleText.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cc__msg__response);

        // Brings back a pending attachment after recreation, under the keys that
        // onSaveInstanceState writes.
        if(savedInstanceState!= null) {
            attachPath= savedInstanceState.getString("attFilePath");
            driveUri= savedInstanceState.getParcelable("driveURL");
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        setTitle("  Responses");
        ActionBar actionBar = getSupportActionBar();
        actionBar.setLogo(R.drawable.logo_gim_ab);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // Both receivers are registered here and unregistered in onDestroy, so they stay active
        // while the activity exists.
        instance= this;
        if (responseReceiver != null) {
            IntentFilter filter = new IntentFilter("CC_RespToActivity");
            registerReceiver(responseReceiver, filter);
        }
        if (pictureReceiver != null) {
            IntentFilter filter = new IntentFilter("CC_FromPictureToActivity");
            registerReceiver(pictureReceiver, filter);
        }
        Resources res = getResources();
        listView = (ListView) findViewById(R.id.msg_resp_list);
        // The adapter gets this same items list, not a copy made here.
        adapter = new MessageResponseAdapter2(instance, items, res);
        listView.setAdapter(adapter);


        loadItems();
        titleView = (TextView) findViewById(R.id.msg_thr);
        titleView.setText(titleText);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {

                // Older responses are fetched once each time the first visible item reaches 2
                if(loadingMore== true && firstVisibleItem != 2) {
                    loadingMore= false;
                }
                if (firstVisibleItem == 2 && totalItemCount != 0) {
                    if(loadingMore== false) {
                        loadingMore=true;
                        if(fetchPending==false) {
                            fetchPending=true;
                            // The ad row is no stored reply, so it does not count in the offset.
                            int offset = totalItemCount;
                            for (MessageThread item : items)
                                if ("ads".equals(item.getName())) offset--;
                            loadMoreItems(offset);
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });

        // Types 30, 20 and 15 get the input area; any other type gives a read-only screen.
        int schoolType = database.getSchool(schoolId).getType();
        if(schoolType==30 || schoolType== 20
                || schoolType==15) {
            final EditText editText = (EditText) this.findViewById(R.id.msg_resp_new);
            cameraButton = (ImageButton) this.findViewById(R.id.msg_resp_cam_button);
            sendButton = (ImageButton) this.findViewById(R.id.msg_resp_send_button);
            attachButton= (ImageButton) this.findViewById(R.id.msg_resp_att_button);

            // Touching the text box swaps to the send button. Returning false lets the EditText
            // still take focus and open the keyboard.
            editText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    cameraButton.setVisibility(View.GONE);
                    sendButton.setVisibility(View.VISIBLE);
                    attachButton.setVisibility(View.GONE);
                    return false;
                }
            });

           cameraCount = Camera.getNumberOfCameras();
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                hasCamera=true;
            }
            LogConfig.logDebug(LogConfig.Module.MOD_MSG_INDV_RESP, LOGTAG,"Hascam is "+hasCamera+" and numcams is "+cameraCount);

            // Camera and send buttons share one slot: without a camera feature or with zero
            // cameras send shows, otherwise camera shows until the text box is touched.
            if(hasCamera==false || cameraCount==0) {
                cameraButton.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
            }
              else {
                sendButton.setVisibility(View.GONE);
                cameraButton.setVisibility(View.VISIBLE);
            }

            attachButton.setVisibility(View.VISIBLE);
            final ImageButton attachImageButton = (ImageButton) findViewById(R.id.msg_resp_att_button);
            attachImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any openable document may be picked; onActivityResult checks it and stores
                    // it as attachPath or driveUri.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    startActivityForResult(intent, attachRequestCode);
                }
            });
            final ImageButton cameraImageButton = (ImageButton) findViewById(R.id.msg_resp_cam_button);

            cameraImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // CC_Picture takes the same routing keys a text reply would use, and msgflag
                    // 24 matches the flag on text replies. A threadType other than 0 or 1 sends no
                    // gid extras.
                    Intent i = new Intent(getBaseContext(), CC_Picture.class);
                    i.putExtra("mygid",groupId);
                    i.putExtra("sid", schoolId);
                    i.putExtra("pmsgid", threadMessage.getMessageId());
                    i.putExtra("r_uid", threadMessage.group);
                    i.putExtra("msgflag", 24);
                    if(threadType==0) {
                        i.putExtra("gid", threadMessage.altKey );
                        i.putExtra("r_gid", threadMessage.altKey );
                        i.putExtra("m_gid", threadMessage.bodyType);
                        i.putExtra("mtype",0 );
                    }
                    else if(threadType==1) {
                        i.putExtra("gid", threadMessage.category);
                        i.putExtra("r_gid", otherId1);
                        i.putExtra("m_gid", otherId2);
                        i.putExtra("mtype", 1 );
                    }
                    startActivity(i);
                }
            });

            final ImageButton sendImageButton = (ImageButton) findViewById(R.id.msg_resp_send_button);
            sendImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean image = false;

                    final EditText editText = (EditText) findViewById(R.id.msg_resp_new);
                    final String r_message = editText.getText().toString();
                    // A blank box sends nothing. With an attachment pending, the box holds the
                    // "Attached ..." text, so this check passes.
                    if (r_message == null || r_message.trim().isEmpty()) {
                        return;
                    }

                    String publisherId;

                    publisherId  = utils.getUserKey();
                    // The new reply's id is built from the user key and a timestamp. It is also
                    // the key argument for encrypting the text.
                    String result_key= utils.appendTimestamp(publisherId);

                    String parentId = threadMessage.getMessageId();
                    String sub_owner_key= threadMessage.group;
                    String r_parent_gid = "";
                    String r_for_gid = "";
                    String r_my_gid= "";

                    int myflag = threadType;

                    // Type 0 routes to the parent's altKey and bodyType; type 1 routes to its
                    // category and the otherIds fixed in loadItems.
                    if(myflag==0) {
                        r_parent_gid = threadMessage.altKey;
                        r_for_gid = threadMessage.altKey;
                        r_my_gid= threadMessage.bodyType;
                    }
                    else {
                        if(myflag ==1) {
                            r_parent_gid = threadMessage.category;
                            r_for_gid = otherId1;
                            r_my_gid= otherId2;
                        }
                    }

                    long now = utils.now();

                    MessageRecord message=null;
                    if(driveUri != null) {
                        CountLabel dfi = utils.getFileInfo(appContext, driveUri);
                        image= AppSession.isImageFile(dfi.label);

                        Toast.makeText(appContext, "Downloading file from Google Drive..this may take second(s)", Toast.LENGTH_SHORT).show();
                        try {
                            // The stored copy's path includes an id from the current time; label
                            // is replaced by the full destination path.
                            dfi.label = AppSession.buildAttachmentPath(image, dfi.label, utils.shortTimestampId(now));
                            boolean status;
                            int msgFlags;
                            if (image ) {
                                // Images are recompressed at quality 90 and saved under just the
                                // file name; other files are copied byte for byte to the full
                                // path. Image replies get flags 88, other files 600, text 24.
                                status=utils.saveImageFromUri(appContext, driveUri, 90,  dfi.label.substring(dfi.label.lastIndexOf("/")+1));
                                msgFlags= 88;
                            } else {
                                status= utils.copyUriToFile(appContext, driveUri, dfi.label);
                                msgFlags= 600;
                            }

                            if (status==true) {
                                // The upload is announced before the record is stored, and carries
                                // the full local path.
                                broadcastFileUpload(schoolId, result_key, dfi.label);
                                String name = dfi.label.substring(dfi.label.lastIndexOf("/")+1);
                                message = new MessageRecord(result_key, parentId, "", name, publisherId, r_parent_gid, r_for_gid,
                                        r_my_gid, sub_owner_key, schoolId, 0, 0, utils.getUserName(), null, now
                                        , 1, msgFlags, threadType);

                            } else {
                                LogConfig.logError(LogConfig.Module.MOD_MSG_INDV_RESP, LOGTAG, "Drive file Attachment did not go through, either compress or file copy failed");
                                return;
                            }
                        } catch (IOException e) {
                            Toast.makeText(appContext, "Not enough space to attach the file", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    if(attachPath != null) {
                        boolean ret;
                        int msgFlags;
                        String pathToWrite=null;
                        image = AppSession.isImageFile(attachPath);
                        try {
                            pathToWrite =AppSession.buildAttachmentPath(image, attachPath, utils.shortTimestampId(now));
                            if (image) {
                                Uri oldUri = Uri.fromFile(new File(attachPath));
                                ret=utils.saveImageFromUri(appContext, oldUri, 90, pathToWrite.substring(pathToWrite.lastIndexOf("/")+1));
                                msgFlags= 88;
                            } else {
                                // A copy of more than zero bytes counts as success.
                                if (AppSession.copyFile(attachPath, pathToWrite) > 0)
                                    ret = true;
                                else
                                    ret = false;
                                msgFlags= 600;
                            }
                        } catch (IOException e) {
                            Toast.makeText(appContext, "Not enough space to attach the file", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (ret) {
                            broadcastFileUpload(schoolId, result_key, pathToWrite);
                            String fileName=pathToWrite.substring(pathToWrite.lastIndexOf("/")+1);
                            message = new MessageRecord(result_key, parentId, "", fileName, publisherId, r_parent_gid, r_for_gid,
                                    r_my_gid, sub_owner_key, schoolId, 0, 0, utils.getUserName(), null, now
                                    , 1, msgFlags, threadType);

                        } else {
                            LogConfig.logError(LogConfig.Module.MOD_MSG_INDV_RESP, LOGTAG, "Local File Attachment error - either image compression or file copy failed");
                            return;
                        }
                    }

                    else {
                        String octet=null;
                        try {
                            // Only text is encrypted into the record; file replies carry an empty
                            // text and the file name.
                            octet = AppSession.encryptString(result_key, r_message);
                        } catch (Exception ex) {
                            LogConfig.logError(LogConfig.Module.MOD_MSG_INDV_RESP, LOGTAG, "Encrypt Exception");
                            return;
                        }
                        message = new MessageRecord(result_key, parentId, octet, "", publisherId, r_parent_gid, r_for_gid,
                                r_my_gid, sub_owner_key, schoolId, 0, 0, utils.getUserName(), null, now
                                , 1, 24, threadType);
                    }

                    // Store the new response
                    if(message != null)
                        database.addMessage(message);

                    // Reset the input area
                    editText.setText("");
                    // Restores the default button slot, the same rule as onCreate.
                    if(hasCamera==false || cameraCount==0) {
                        cameraButton.setVisibility(View.GONE);
                        sendButton.setVisibility(View.VISIBLE);
                    }
                    else {
                        sendButton.setVisibility(View.GONE);
                        cameraButton.setVisibility(View.VISIBLE);
                    }

                    attachButton.setVisibility(View.VISIBLE);
                    editText.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // After a text send only the keyboard is hidden. After an attachment send the
                    // pending attachment is cleared and the text input type that onActivityResult
                    // set to 0 is restored.
                    if(attachPath==null && driveUri==null) {
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    }
                    else {
                        attachPath=null;
                        driveUri=null;
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                        editText.setMovementMethod(new ScrollingMovementMethod());

                    }

                    overridePendingTransition(0, 0);

                    // Increment the parent message's response count
                    MessageRecord tm = database.getMessage(parentId);
                    // bodyKind holds the parent's response count, stored as "num_responses"; a
                    // parent with 4 responses goes to 5.
                    tm.bodyKind++;
                    database.updateMessageInt(parentId, "num_responses", tm.bodyKind);

                    // Tells the connection side to send the new reply, with the school id and
                    // group id.
                    broadcastMessage(result_key, schoolId, groupId);
                    // The reply is added to the list here; responseReceiver listens on a different
                    // action.
                    updateDisplay(result_key,1);

                }
            });
        }
        else {
            // Every input control is hidden, and readOnly stops onResume from showing them again.
            readOnly=true;
            final EditText editText = (EditText) this.findViewById(R.id.msg_resp_new);
            cameraButton = (ImageButton) this.findViewById(R.id.msg_resp_cam_button);
            sendButton = (ImageButton) this.findViewById(R.id.msg_resp_send_button);
            attachButton = (ImageButton) this.findViewById(R.id.msg_resp_att_button);
            editText.setVisibility(View.GONE);
            cameraButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            attachButton.setVisibility(View.GONE);
        }

        // Long-pressing a row opens the menu built by onCreateContextMenu.
        registerForContextMenu(listView);

    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.  ContextMenuInfo menuInfo) {
        super .onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle("Select The Action");
        int id;

        id = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        // The placeholder row of an empty list stands for no message and has no menu.
        if (id >= items.size())
            return;
        MessageThread re = items.get(id);
        String msg_id= re.getName();
        MessageRecord mmsg = database.getMessage(msg_id);
        // The ad row has no message record and no menu.
        if (mmsg == null)
            return;
        String remoteUid= mmsg.getFromUid();
        // 0x800 equals 2048, the flag recallMessage sets, so a recalled message loses the recall
        // item.
        int recallFlag = mmsg.getFlags() & 0x800;
        String fileName = mmsg.getFileName();
        // Both file items need a file name. "View Image" follows the row's count and "Open
        // Document" its hidden flag. Every item uses the view's id, so onContextItemSelected tells
        // them apart by title.
        if(fileName != null && re.getCount()!=0) menu.add(0, view.getId(), 0, "View Image");

        if(fileName != null && re.isHidden()==true) menu.add(0, view.getId(), 0, "Open Document");
        menu.add(0, view.getId(), 0, "Delete Message");

        // Only the user's own, not yet recalled message can be recalled
        if(remoteUid.equals(utils.getUserKey())) {
            if(recallFlag!=2048)
                menu.add(0, view.getId(), 0, "Recall Message");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Each branch finds the row through the menu info's position, which indexes items
        // directly. Unknown items return false.
        if (item.getTitle() == "View Image") {
            int pos = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
            MessageThread re = items.get(pos);
            String msg_id = re.getName();
            MessageRecord mmsg = database.getMessage(msg_id);
            String filePath = mmsg.getFileName();
            // Images are looked up in the public Pictures directory by file name, not through
            // buildAttachmentPath.
            String res = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES).getAbsolutePath();
            res= res+ "/"+ filePath;
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(AppSession.contentUri(getApplicationContext(), new File(res)), "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } else
        if (item.getTitle() == "Open Document") {
            int pos = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
            MessageThread re = items.get(pos);
            String msg_id = re.getName();
            MessageRecord mmsg = database.getMessage(msg_id);
            File fFile;
            try {
                // Unlike onResponseClicked, the path is opened without an existence check, and it
                // is always built as a non-image.
                String fName = AppSession.buildAttachmentPath(false, mmsg.getFileName(), null);
                fFile = new File(fName);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(AppSession.contentUri(getApplicationContext(), fFile), AppSession.getMimeType(fFile.getAbsolutePath()));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(appContext, "Can't open Document. Viewer not available", Toast.LENGTH_SHORT).show();
                    LogConfig.logError(LogConfig.Module.MOD_MSG_INDV_RESP, LOGTAG, "File Viewer Exception" + ex.toString());
                }
            } catch (IOException e) {
                Toast.makeText(appContext, " Cannot open the file", Toast.LENGTH_SHORT).show();
            }

        } else if(item.getTitle()=="Delete Message"){
            int pos = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
            MessageThread re = items.get(pos);
            String msg_id= re.getName();
            MessageRecord tm = database.getMessage(msg_id);
            deleteMessage(tm,re, pos);
        } else if(item.getTitle()=="Recall Message"){
            int pos = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
            recallMessage(items.get(pos));
        } else {
            return false;
        }
        return true;
    }

    /**
     * After confirmation, marks the row recalled with flag 2048. The record is then rewritten in
     * place: a new id, the old id encrypted with the new id as its text, no sender or file, flags
     * 4112, the current time and zeroed counters. It is stored with addMessage and broadcast using
     * its key and category.
     */
    private void recallMessage(final MessageThread thread) {
        AlertDialog ad;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to recall the message?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        database.setMessageFlag(thread.getName(), 2048);
                        // Runs before the record rewrite, right after the flag change.
                        adapter.notifyDataSetChanged();
                        MessageRecord  message = database.getMessage(thread.getName());
                            String publisherId  = utils.getUserKey();
                            String newTitle= utils.appendTimestamp(publisherId);
                            String existingTitle = message.getMessageId();
                            String encText = null;
                            try {
                                encText = AppSession.encryptString(newTitle,existingTitle);
                            } catch (Exception ex) {
                                LogConfig.logError(LogConfig.Module.MOD_MSG_INDV_RESP, LOGTAG, "Encrypt Exception");
                                // An encrypt failure stops after the flag is set, so nothing is
                                // stored or broadcast.
                                return;
                            }
                            message.setAttachmentName(encText);
                            message.setMessageId(newTitle);
                            message.setSender("");
                            message.setFlags(4112);
                            message.timestamp= utils.now();
                            message.setFileName("");
                            message.bodyKind=  0;
                            message.status= 0;
                            database.addMessage(message);
                        broadcastMessage(newTitle, message.key, message.category);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        ad = builder.create();
        ad.show();
    }

    /**
     * After confirmation, removes the reply's local file, lowers the parent's counters, deletes
     * the record and removes row pos.
     */
    private void deleteMessage(final MessageRecord mmsg, final MessageThread re, final int pos) {
        AlertDialog ad;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to delete the message?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {


                        String fileName = mmsg.getFileName();
                        if (fileName != null && ! fileName.isEmpty()) {
                            try {
                                // Images go through utils.deleteImage, other files are deleted at
                                // their built path. Any exception is only logged, and the record
                                // is still deleted.
                                if(AppSession.isImageFile(fileName)==true) {
                                    utils.deleteImage(fileName);
                                }
                                else {
                                    String fName= AppSession.buildAttachmentPath(false,fileName,null);
                                    if(fName !=null) {
                                        File fFile = new File(fName);
                                        if (fFile.exists()) {
                                            fFile.delete();
                                        }
                                        LogConfig.logDebug(LogConfig.Module.MOD_MSG_INDV_RESP, LOGTAG, "Deleted  "+fName);
                                    }
                                }

                            }
                            catch(Exception ex) {
                                LogConfig.logError(LogConfig.Module.MOD_MSG_INDV_RESP, LOGTAG, "Delete could not find file" + ex.toString());
                            }
                        }

                        String th_id=mmsg.getSender();

                        MessageRecord mThread=  database.getMessage(th_id);
                        if(mThread != null) {
                            // For a parent with 5 responses and 2 unread, the counters become 4
                            // and 1. The unread count is lowered only when bit 1 of the deleted
                            // reply's flags is set.
                            int responses= mThread.bodyKind;
                            responses--;
                            int unreadRes = mThread.status;
                            unreadRes--;

                            database.updateMessageInt(th_id, "num_responses" , responses);
                            if((mmsg.getFlags() & 1) > 0)
                                database.updateMessageInt(th_id, "num_unread_responses", unreadRes);
                        }
                        database.deleteMessage(re.getName());
                        // The row is removed by position, so pos must still match items when the
                        // dialog is confirmed.
                        items.remove(pos);
                        adapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        ad = builder.create();
        ad.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cc__msg__response, menu);
        return true;
    }

    @Override
    public void onDestroy()
    {
        // Unregisters the two receivers that onCreate registered.
        super.onDestroy();
        unregisterReceiver(responseReceiver);
        unregisterReceiver(pictureReceiver);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_exit) {
            // exitRequested is static, so this activity's onResume finishes it whenever the flag
            // is set.
            AppSession.exitRequested = true;
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the list from the database each time the screen returns, for example after
     * CC_Picture or the picker. This also repeats the load that onCreate just did. It then
     * restores the pending-attachment look: typing blocked, small blue text and only the send
     * button shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(AppSession.exitRequested==true) finish();
        else {
            final EditText editText = (EditText) this.findViewById(R.id.msg_resp_new);
            // Cleared first because loadItems only appends.
            items.clear();
            listView.invalidate();
            loadItems();

            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            editText.setMovementMethod(new ScrollingMovementMethod());
            if(readOnly==false) {
                if (attachPath == null && driveUri==null) {
                    if(hasCamera==false || cameraCount==0) {
                        cameraButton.setVisibility(View.GONE);
                        sendButton.setVisibility(View.VISIBLE);
                    }
                    else {
                        sendButton.setVisibility(View.GONE);
                        attachButton.setVisibility(View.VISIBLE);
                        cameraButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (driveUri != null) {
                        editText.setText("Attached " + utils.getFileInfo(appContext, driveUri).label);
                    }
                    // Input type 0 stops typing into the box while an attachment is pending.
                    editText.setInputType(0);
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.abc_text_size_small_material));
                    editText.setTextColor(0xff0000ff);
                    sendButton.setVisibility(View.VISIBLE);
                    cameraButton.setVisibility(View.GONE);
                    attachButton.setVisibility(View.GONE);
                }
            }
            adapter.notifyDataSetChanged();

        }
    }

    /**
     * Accepts a picked document as the pending attachment if its size is from 1 to 716900 bytes,
     * for example 716900 is kept and 716901 is refused. A Drive document is stored in driveUri and
     * any other document in attachPath. The box then shows "Attached" and the name, and only the
     * send button stays visible.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(requestCode == attachRequestCode && resultCode == Activity.RESULT_OK) {
            if(data==null) return;
            Uri uri = data.getData();

            if(uri == null) return;

            try {
                final EditText editText = (EditText) findViewById(R.id.msg_resp_new);

                // Drive size and name come from getFileInfo's count and label; null info clears
                // the attachment.
                if (utils.isGoogleDriveDocument(uri) == true) {
                    driveUri=uri;
                    CountLabel dfi = utils.getFileInfo(appContext, driveUri);
                    if(dfi != null) {
                        if(dfi.count < 1 ){
                            Toast.makeText(appContext, "Not a valid file, contains zero bytes", Toast.LENGTH_SHORT).show();
                            driveUri=null;
                            return;
                        }
                        if (dfi.count > 716900) {
                            LogConfig.logDebug(LogConfig.Module.MOD_MSG_LIST, "CC_Msg_List", "Drive File Attachment size:" + dfi.count + " beyond limit");
                            Toast.makeText(appContext, "Can't attach, size exceeds allowable limit: "+700+ " kb" , Toast.LENGTH_SHORT).show();
                            driveUri=null;
                            return;
                        }
                        editText.setText("Attached " + dfi.label);
                    } else {
                        // A Drive file whose name and size cannot be read is not attached.
                        driveUri=null;
                        return;
                    }
                }
                else {
                    attachPath = AppSession.getPathFromUri(appContext, uri);
                    // File.length gives 0 for a file that does not exist, so a path that cannot be
                    // read is refused as zero bytes.
                    long fCount=new File(attachPath).length();
                    if(fCount < 1 ){
                        Toast.makeText(appContext, "Not a valid file, contains zero bytes", Toast.LENGTH_SHORT).show();
                        attachPath=null;
                        return;
                    }
                    if (fCount > 716900) {
                        LogConfig.logDebug(LogConfig.Module.MOD_MSG_INDV_RESP, LOGTAG, "Attachment size:" + fCount+ " beyond limit");
                        Toast.makeText(appContext,  "Can't attach, size exceeds allowable limit: " + "700 kb", Toast.LENGTH_SHORT).show();
                        attachPath=null;
                        return;
                    }
                    String fileName = attachPath.substring(attachPath.lastIndexOf("/")+1);
                    LogConfig.logDebug(LogConfig.Module.MOD_MSG_INDV_RESP, LOGTAG, "FILE ATTACH FUNCTON Uri: " + attachPath);
                    editText.setText("Attached " + fileName);
                }

                editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.abc_text_size_small_material));
                editText.setTextColor(0xff0000ff);
                editText.setInputType(0);

                attachButton.setVisibility(View.GONE);
                cameraButton.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
            }
            catch(Exception ex) {
                // Errors such as a null path are only logged; the input area stays as it was.
                LogConfig.logDebug(LogConfig.Module.MOD_MSG_INDV_RESP, LOGTAG, "File Attach returned exception: "+ex.toString());
            }

        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Same keys as onCreate reads, so the pending attachment survives recreation.
        attachPath=savedInstanceState.getString("attFilePath");
        driveUri=savedInstanceState.getParcelable("driveURL");

    }

    @Override
    protected void  onSaveInstanceState(Bundle savedInstanceState) {
        // Saved before the superclass call; both values may be null.
        savedInstanceState.putString("attFilePath", attachPath);
        savedInstanceState.putParcelable("driveURL", driveUri);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * setPackage keeps the broadcast inside this app. The extras use the cc_msgid, cc_sid and
     * cc_gid keys, the same ones pictureReceiver reads. The send handler passes the school id as
     * uid.
     */
    private void broadcastMessage(String message_id, String uid, String gid) {
        Intent intent = new Intent();
        intent.setAction("CC_ToConnection");
        intent.setPackage(getPackageName());
        intent.putExtra("cc_msgid", message_id);
        intent.putExtra("cc_sid", uid);
        intent.putExtra("cc_gid", gid);
        sendBroadcast(intent);
    }

    /**
     * Announces a stored attachment to the connection side under cc_sid, cc_mid and cc_fn (the
     * full local path), again only inside this app's package.
     */
    private void broadcastFileUpload(String uid, String message_id, String path) {
        Intent intent = new Intent();
        intent.setAction("CC_FileUploadToConnection");
        intent.setPackage(getPackageName());
        intent.putExtra("cc_sid", uid);
        intent.putExtra("cc_mid", message_id);
        intent.putExtra("cc_fn", path);
        sendBroadcast(intent);
    }
}
