/*
 * Shows the broadcast messages sent to one school, read from the local message store, and lets the
 * user open, page through, delete or recall them. onResume clears messageItems and calls
 * loadMessages. loadMessages reads the gid and sid extras, sets up the session and store, and
 * fills the list from the first page of records, with an optional ad row at the end. Scrolling so
 * that row 2 is first visible calls loadMoreItems, which puts older records at the top. Two
 * receivers registered in onCreate append single messages for the current group, and the context
 * menu leads to the delete and recall dialogs.
 */
package com.calnodex.classconnect;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CC_Msg_Bcast_List extends AppCompatActivity {

    public Context appContext;
    /**
     * Rows shown by the adapter, in display order: loadMessages fills it, loadMoreItems adds at
     * the front and the receivers add at the end. Every change is followed by
     * notifyDataSetChanged. An ad row has kind "ads" and no stored message.
     */
    public ArrayList<MessageItem> messageItems = new ArrayList<MessageItem>();
    /**
     * Set from the gid extra in loadMessages. The receivers compare it with the group id of each
     * broadcast, and it is passed on to the response list.
     */
    String groupId;
    String schoolId;
    ListView listView;
    MessageBroadcastListAdapter adapter;
    /**
     * Set to this in onCreate and handed to the adapter.
     */
    public CC_Msg_Bcast_List currentInstance = null;
    AppSession session;
    /**
     * Assigned in loadMessages, which the receivers, menus and paging all read through.
     */
    DataStore messageStore;

    /**
     * Set by the scroll listener before a page load and cleared at the end of loadMoreItems, so a
     * second load is not started while one is under way.
     */
    boolean loadingMore = false;
    /**
     * True while row 2 stays the first visible row after a load was triggered there. It clears
     * once the first visible row changes, so another load needs the user to scroll away and back.
     */
    boolean scrollPending = false;

    /**
     * Replaced in loadMessages by the school type. Types 10 and 15 open no response list, and type
     * 10 also renames the delete menu entry.
     */
    int threadType = 30;
    /**
     * This is both the title added to the context menu and the title matched in
     * onContextItemSelected, so the two stay equal when loadMessages changes it.
     */
    String deleteLabel = "Delete Message Thread";

    /**
     * Handles CC_FromPictureToActivity broadcasts. For an already stored message of the current
     * group, it appends a row whose title is the raw attachmentName, not decrypted as in
     * broadcastMsgReceiver, then scrolls to the end.
     */
    private BroadcastReceiver pictureMsgReceiver= new BroadcastReceiver()
    {
        @Override
        public void onReceive (Context context, Intent intent) {

            String msgId = intent.getStringExtra("cc_msgid");
            String senderId = intent.getStringExtra("cc_sid");
            String groupId_r = intent.getStringExtra("cc_gid");
            String responseCount1, responseCount2 = "";

            if (groupId.equals(groupId_r)) // to check if this is the current group chat
            {
                // The broadcast carries only ids, so the row is built from the stored record; a
                // missing record adds nothing.
                MessageRecord messageRecord = messageStore.getMessage(msgId);

                if (messageRecord != null) {
                    // bodyKind supplies the response count and status the unread count, the same
                    // mapping every row in this class uses.
                    int responseCount = messageRecord.bodyKind;
                    int unreadCount = messageRecord.status;
                    responseCount1 = "Responses: " + Integer.toString(responseCount);
                    responseCount2 = "Unread: " + Integer.toString(unreadCount);

                    long timestamp = messageRecord.getTimestamp();
                    Date date = new Date(timestamp);
                    // Rows show day/month/two-digit year and 24-hour time in the device's default
                    // time zone.
                    DateFormat formatter = new SimpleDateFormat("dd/MM/yy HH:mm");
                    String dateFormatted = formatter.format(date);
                    MessageItem nitem = new MessageItem();
                    nitem.setKind(msgId);
                    nitem.setTitle(messageRecord.attachmentName);
                    nitem.setText(responseCount1);
                    // The unread text goes in the file name field and the response text in the
                    // text field, as in all rows built here.
                    nitem.setFileName(responseCount2);
                    nitem.setTime(dateFormatted);

                    messageItems.add(nitem);
                    refreshAndScrollToEnd();
                } else {

                    LogConfig.warn(LogConfig.Module.MOD_MSG_BCAST, "CC_Msg_Bcast_List", "For some reason, image msg is still not in DB");
                }

            }
        }

    };

    /**
     * Handles CC_ThrToActivity broadcasts with the same group check and row layout as
     * pictureMsgReceiver, but decrypts the title.
     */
    private BroadcastReceiver broadcastMsgReceiver= new BroadcastReceiver()
    {
        @Override
        public void onReceive (Context context, Intent intent) {

            String msgId = intent.getStringExtra("bmsgid");
            String senderId = intent.getStringExtra("bruid");
            String groupId_r = intent.getStringExtra("bgid");
            String responseCount1, responseCount2 = "";

            if (groupId.equals(groupId_r)) // to check if this is the current group chat
            {
                MessageRecord messageRecord = messageStore.getMessage(msgId);
                if (messageRecord != null) {

                    int responseCount = messageRecord.bodyKind;
                    int unreadCount = messageRecord.status;
                    responseCount1 = "Responses: " + Integer.toString(responseCount);
                    responseCount2 = "Unread: " + Integer.toString(unreadCount);
                    long timestamp = messageRecord.getTimestamp();
                    Date date = new Date(timestamp);
                    DateFormat formatter = new SimpleDateFormat("dd/MM/yy HH:mm");
                    String dateFormatted = formatter.format(date);
                    MessageItem nitem = new MessageItem();
                    nitem.setKind(msgId);
                    String message = "";

                    // Here the text comes from attachmentName, decrypted with the message id,
                    // as in the list loads.
                    if ( (messageRecord.getSize() <= 1) && (messageRecord.attachmentName != null)
                            && (! messageRecord.attachmentName.trim().isEmpty()) ) {
                        try {
                            message= AppSession.decryptString(msgId, messageRecord.attachmentName);

                        } catch (Exception exp) {

                            LogConfig.error(LogConfig.Module.MOD_MSG_BCAST, "CC_Msg_Bcast_List", "Decrypt Exception");
                            // A title that fails to decrypt drops the broadcast: no row is added
                            // and the list is not refreshed, so the message appears only when
                            // onResume rebuilds the list.
                            return;
                        }

                    } else {

                        // Records with size above 1, or with no title, get this notice instead of
                        // text.
                        message="This message was generated using a newer version of the app. Please update "
                                + "your app to the latest version to be able to read this message";
                    }

                    nitem.setTitle(message);
                    nitem.setText(responseCount1);
                    nitem.setFileName(responseCount2);
                    nitem.setTime(dateFormatted);

                    messageItems.add(nitem);
                    refreshAndScrollToEnd();

                } else {

                    LogConfig.warn(LogConfig.Module.MOD_MSG_BCAST, "CC_Msg_Bcast_List", "For some reason, message is still not in DB");
                }

            }
        }

    };


    /**
     * On Yes, flags the original message 2048, the bit onCreateContextMenu masks with 0x800 to
     * hide Recall Message. It then turns the fetched record into a recall message, stores it and
     * passes it on through sendToConnection. No does nothing.
     */
    private void showRecallDialog (final MessageItem messageItem) {

        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage("Are you sure you want to recall the message?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        messageStore.setMessageFlag (messageItem.getKind(), 2048);
                        adapter.notifyDataSetChanged();
                        MessageRecord messageRecord = messageStore.getMessage(messageItem.getKind());
                        String thisSenderId = session.getUserKey();

                        // The recall message's id is the user key with a timestamp appended by the
                        // session. The same string is the key that encrypts the recalled id.
                        thisSenderId = session.appendTimestamp (thisSenderId);

                        // The id of the message being recalled is the payload of the recall
                        // message.
                        String message1 = messageRecord.getMessageId();
                        String encryptedMessage = "";

                        try {
                            encryptedMessage = AppSession.encryptString(thisSenderId, message1);

                        } catch (Exception exp) {

                            // An encryption failure stops here after the flag is set, so the
                            // original is marked recalled but no recall message is stored or sent.
                            LogConfig.error(LogConfig.Module.MOD_MSG_INDV_RESP, "CC_Indv_Msg_Response", "Encrypt Exception");
                            return;
                        }

                        // The fetched record is rewritten in place as the recall message:
                        // encrypted id in attachmentName, the new id, flags 4112, current time and
                        // zeroed counts.
                        messageRecord.setAttachmentName(encryptedMessage);
                        messageRecord.setSender ("");
                        messageRecord.setFileName("");
                        messageRecord.setFlags(4112);
                        messageRecord.timestamp = session.now();
                        messageRecord.setMessageId (thisSenderId);
                        messageRecord.bodyKind = 0;
                        messageRecord.status = 0;
                        messageStore.addMessage(messageRecord);
                        // The broadcast's cc_sid carries the record's key and cc_gid its kind,
                        // whatever the parameter names of sendToConnection say.
                        sendToConnection (thisSenderId, messageRecord.key, messageRecord.kind);
                    }
                })

                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {}
                }).show();

        return;
    }


    /**
     * On Yes, removes the message's local file, its attachments, its replies and the message
     * itself, then drops the row at position. position is captured when the menu was used and is
     * removed by index.
     */
    private void showDeleteDialog (final MessageRecord record,
                                   final MessageItem messageItem,
                                   final int position) {

        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage("Are you sure you want to delete the message " +
                        "thread including all associated responses?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        String fileName = record.getFileName();

                        // Only records with a file name have a file to remove. Images go through
                        // the session, and other files are deleted at their attachment path if
                        // present.
                        if  ((fileName != null) && (! fileName.isEmpty()) ) {

                            try {

                                boolean isImage = AppSession.isImageFile(fileName);

                                if (isImage) {

                                    session.deleteImage(fileName);

                                } else {

                                    String filePath = AppSession.buildAttachmentPath (isImage, fileName, null);
                                    File file = new File(filePath);

                                    if ( (filePath != null) && (file.exists()) ) {

                                        file.delete();
                                    }

                                    LogConfig.debug(LogConfig.Module.MOD_MSG_BCAST,
                                                "CC_Msg_BcastList", "Deleted  " + filePath);
                                }

                            } catch (Exception e) {
                                // Any failure while removing the file is only logged, and the
                                // store deletions below still run.
                                LogConfig.error(LogConfig.Module.MOD_MSG_BCAST,
                                            "CC_Msg_BcastList", "Delete could not find file" +
                                            e.toString());
                            }
                        }

                        // Delete Attachments
                        session.deleteAttachments (messageItem.getKind());

                        // Delete message replies
                        messageStore.deleteMessageReplies (messageItem.getKind());

                        // Delete message
                        messageStore.deleteMessage (messageItem.getKind());

                        // Delete message item
                        messageItems.remove(position);
                        adapter.notifyDataSetChanged();
                    }
                })

                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {}
                }).show();

        return;

    }

    /**
     * Sends a broadcast with action CC_ToConnection, limited by setPackage to this app, carrying a
     * message id and two values under cc_sid and cc_gid.
     */
    private void sendToConnection (final String msgId, final String thisUid, final String groupId) {

        Intent intent = new Intent();
        intent.setAction("CC_ToConnection");
        intent.setPackage(getPackageName());
        intent.putExtra("cc_msgid", msgId);
        intent.putExtra("cc_sid", thisUid);
        intent.putExtra("cc_gid", groupId);
        sendBroadcast(intent);
    }


    /**
     * Fetches the next page of older records for the school, passing num to the store, and puts
     * them above the rows already shown. Rows that fail to decrypt, or whose size is above 1, show
     * the update notice. loadingMore is cleared on every path, including when there is no valid
     * user key or no records come back.
     */
    private void loadMoreItems (int num) {

        String thisUid = session.getUserKey();
        // Keys 0 and CCTMPUID00 count as no signed-in user, as in loadMessages, and then nothing
        // is loaded.
        if ( (thisUid != null) && (! thisUid.equals("0")) && (! thisUid.equals("CCTMPUID00")) ) {

            ArrayList<MessageRecord> messageRecords = messageStore.getMessages(4,
                    10, num,
                    "school_id", schoolId);

            if (messageRecords != null) {

                LogConfig.debug(LogConfig.Module.MOD_MSG_BCAST, "CC_Msg_Bcast_List", "additems: " +
                        "UID is " + thisUid + " and GID is: " + groupId + " and num msgs is " +
                        messageRecords.size());

                for (int i = 0; i < messageRecords.size(); i++) {

                    String messageTitle;

                    // Records are read last to first: with 3 records, i = 0, 1, 2 reads index 2,
                    // 1, 0.
                    int index = messageRecords.size() - i - 1;
                    String title = messageRecords.get(index).getAttachmentName();
                    String msgId = messageRecords.get(index).getMessageId();
                    int responseCount = messageRecords.get(index).bodyKind;
                    int unreadCount = messageRecords.get(index).status;
                    String responseCount1 = "Responses: " + Integer.toString(responseCount);
                    String responseCount2 = "Unread: " + Integer.toString(unreadCount);

                    long timestamp = messageRecords.get(index).getTimestamp();
                    Date date = new Date(timestamp);
                    DateFormat formatter = new SimpleDateFormat("dd/MM/yy HH:mm");
                    String dateFormatted = formatter.format(date);
                    MessageItem nitem = new MessageItem();

                    if ( (messageRecords.get(index).getSize() <= 1) &&
                            (title != null) && (! title.trim().isEmpty()) ) {

                        try {

                            messageTitle = AppSession.decryptString (msgId, title);

                        } catch (Exception exp) {

                            // A message that cannot be decrypted shows the update notice; the page
                            // goes on.
                            LogConfig.error(LogConfig.Module.MOD_MSG_BCAST, "CC_Msg_Bcast_List", "Decrypt Exception");
                            messageTitle = "This message was generated using a newer version of the app. Please update your app to the latest version to be able to read this message";
                        }

                    } else {

                        messageTitle = "This message was generated using a newer version of the app. " +
                                "Please update your app to the latest version to be able " +
                                "to read this message";
                    }

                    nitem.setTitle(messageTitle);

                    nitem.setKind(msgId);
                    nitem.setText(responseCount1);
                    nitem.setFileName(responseCount2);
                    nitem.setTime(dateFormatted);


                    // Inserting at i rather than 0 keeps the reversed order of the page while
                    // placing it before the existing rows.
                    messageItems.add(i, nitem);
                }

                // The load starts when row 2 is first visible. After 10 rows are inserted at the
                // top, that row is at 12, which is 10 + 2, so the view stays where the user was.
                final int setPosition = messageRecords.size() + 2;

                // runOnUiThread runs the block at once when already on the UI thread and posts it
                // otherwise.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                        listView.setSelection(setPosition);
                    }
                });

            } // end non-null message records
        }

        loadingMore = false;
    }

    /**
     * Used by both receivers after appending a row: redraws the list and selects the last row so
     * the new message is in view.
     */
    private void refreshAndScrollToEnd () {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                adapter.notifyDataSetChanged();
                listView.setSelection(adapter.getCount() - 1);
            }
        });
    }

    /**
     * Acts on a tapped row. An ad row opens its link in a viewer; with no link it opens its phone
     * number through the session, or does nothing when both are empty. A message row has flag 1
     * cleared, then opens the response list unless the thread type is 10 or 15.
     */
    public void openItem (int position) {

        Intent intent;
        MessageItem thisItem = messageItems.get(position);
        String msgId = thisItem.getKind();

        if (msgId.equals("ads")) {

            // The ad is looked up by the row's priority value.
            AdItem thisAdItem = messageStore.getAd (thisItem.getPriority());

            String link = thisAdItem.getLink();
            String phoneNumber = thisAdItem.getPhoneNumber();

            if (link.equals("")) {

                if (! phoneNumber.equals("")) {
                    session.openAttachment(getApplicationContext(), phoneNumber);
                }

                return;

            } else {

                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            }


        } else  {

            // This runs before the thread type check, so the flag is cleared for every thread
            // type.
            messageStore.clearMessageFlag(msgId, 1);

            if ( (threadType == 10) || (threadType == 15) ) {

                // these thread types have no response list
                return;
            }

            intent = new Intent(getBaseContext(), CC_Msg_Bcast_Resp_List.class);
            intent.putExtra("pmsg_id", msgId);
            intent.putExtra("sid", schoolId);
            intent.putExtra("gid", groupId);
        }

        // Reached only with an intent built above, because the return statements skip it.
        startActivity(intent);
    }


    /**
     * Rebuilds the list from the store for the school named in the launching intent and expects
     * messageItems to be empty, as onResume ensures. It also sets groupId, schoolId, session,
     * messageStore, threadType and deleteLabel, which the receivers, menus, paging and dialogs
     * read.
     */
    public void loadMessages () {

        Intent newintent = getIntent();
        groupId = newintent.getStringExtra("gid");
        schoolId = newintent.getStringExtra("sid");

        appContext = getApplicationContext();
        session = AppSession.getInstance();

        session.initData(this);
        session.flushPending();

        threadType = session.getSchoolType(schoolId);
        if (threadType == 10) {
            deleteLabel = "Delete Message";
        }

        messageStore = DataStore.getInstance(appContext);
        ArrayList<MessageRecord> messageRecords;

        String thisUid = session.getUserKey();
        // Without a valid user key the list stays empty and only a warning is logged.
        if ( (thisUid != null) && (! thisUid.equals("0")) && (! thisUid.equals("CCTMPUID00")) ) {

            messageRecords = messageStore.getMessages(4,
                    10, 0,
                    "school_id", schoolId);

            if (messageRecords != null) {

                LogConfig.debug(LogConfig.Module.MOD_MSG_BCAST, "CC_Msg_Bcast_List", "UID is "
                        + thisUid + " and num pmsgs is " + messageRecords.size());

                for (int i = 0; i < messageRecords.size(); i++) {

                    String messageTitle;
                    // The page is read backwards and appended, so the list ends with the record
                    // the store returned first.
                    int index = messageRecords.size() - i - 1;
                    String title = messageRecords.get(index).getAttachmentName();
                    String msgId = messageRecords.get(index).getMessageId();
                    int responseCount = messageRecords.get(index).bodyKind;
                    int unreadCount = messageRecords.get(index).status;
                    String responseCount1 = "Responses: " + Integer.toString(responseCount);
                    String responseCount2 = "Unread: " + Integer.toString(unreadCount);

                    long timestamp = messageRecords.get(index).getTimestamp();
                    Date date = new Date(timestamp);
                    DateFormat formatter = new SimpleDateFormat("dd/MM/yy HH:mm");
                    String dateFormatted = formatter.format(date);
                    MessageItem nitem = new MessageItem();

                    // Unlike loadMoreItems and broadcastMsgReceiver, this decrypts any non-empty
                    // title whatever the record size. An empty or missing title gives an empty row
                    // title.
                    if ( (title != null) && (! title.trim().isEmpty()) ) {

                        try {

                            messageTitle = AppSession.decryptString(msgId, title);

                        } catch (Exception exp) {

                            // A message that cannot be decrypted, such as one from a newer version
                            // (size above 1), shows the update notice; the load goes on.
                            LogConfig.error(LogConfig.Module.MOD_MSG_BCAST, "CC_Msg_Bcast_List", "Decrypt Exception");
                            messageTitle = "This message was generated using a newer version of the app. Please update your app to the latest version to be able to read this message";
                        }

                    } else {

                        messageTitle = "";
                    }

                    nitem.setTitle(messageTitle);
                    nitem.setKind(msgId);
                    nitem.setText(responseCount1);
                    nitem.setFileName(responseCount2);
                    nitem.setTime(dateFormatted);

                    messageItems.add(nitem);
                }

                // The ad row is added only when bit 0x100 of the school's flags is clear and the
                // store has ads for the school. It goes after the last message.
                if ( (messageStore.getSchool (schoolId).getFlags() & 0x100) == 0
                    && (! messageStore.hasNoAdsForSchool (schoolId)) ) {

                    // Now add an ad item
                    MessageItem messageItem = new MessageItem();
                    messageItem.setKind("ads");

                    // Put empty time
                    messageItem.setTime("");
                    messageItems.add(messageItem);
                    // With 10 records plus the ad row, the list has 11 rows and row 8 is selected.
                    // Without the ad row, row 9, the last message, is selected.
                    listView.setSelection(messageRecords.size() - 2);

                } else {

                    listView.setSelection(messageRecords.size() - 1);

                }

            } // end non-null message records

        }  // end message existing non-null user id
        else {

            LogConfig.warn(LogConfig.Module.MOD_MSG_BCAST, "CC_Msg_Bcast_List", "UID is not yet initialized and is 0");
        }


    } // end loadMessages ()


    /**
     * Dispatches the entries built in onCreateContextMenu by comparing titles, taking the row from
     * the menu info position. Returns true for a handled entry, even when a document cannot be
     * opened, and false for any other title.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item){

        if (item.getTitle() == "View Image") {

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int list_Position = info.position;

            MessageItem thisItem = messageItems.get(list_Position);
            String key = thisItem.getKind();
            MessageRecord record = messageStore.getMessage(key);
            String imageName = record.getFileName();
            // Images are looked for by file name under the shared Pictures directory and passed as
            // a content URI with read permission granted to the viewer.
            String fullpath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + imageName;
            Intent newintent = new Intent();
            newintent.setAction(android.content.Intent.ACTION_VIEW);
            newintent.setDataAndType(AppSession.contentUri(getApplicationContext(), new File(fullpath)), "image/*");
            newintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(newintent);
        }
        else if (item.getTitle() == "Open Document") {

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int position = info.position;
            MessageItem msgBcastItem = messageItems.get(position);
            String key = msgBcastItem.getKind();
            MessageRecord record = messageStore.getMessage(key);

            try {

                // buildAttachmentPath may throw IOException, which shows a toast and ends the
                // action.
                String filename = AppSession.buildAttachmentPath (false, record.getFileName(), null);
                File file = new File (filename);
                Intent target = new Intent(Intent.ACTION_VIEW);
                target.setDataAndType(AppSession.contentUri(getApplicationContext(), file), AppSession.getMimeType(file.getAbsolutePath()));
                target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    // If no app can view the file's MIME type, a toast is shown and the error is
                    // logged.
                    startActivity(target);

                } catch (ActivityNotFoundException e) {

                    Toast.makeText (appContext,"Can't open Document. Viewer not available",
                            Toast.LENGTH_SHORT).show();
                    LogConfig.error(LogConfig.Module.MOD_MSG_BCAST,
                               "CC_Msg_BcastList", "File Viewer Exception" + e.toString());
                }

            } catch (IOException  e) {

                Toast.makeText (appContext," Cannot open the file",
                        Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        else if (item.getTitle ().equals (deleteLabel)) {

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int position = info.position;
            MessageItem messageItem = messageItems.get(position);
            MessageRecord record = messageStore.getMessage (messageItem.getKind());
            // Only the confirmation is shown here; the deletion happens in the dialog's Yes
            // handler.
            showDeleteDialog (record, messageItem, position);

        }  else if (item.getTitle () == "Recall Message") {

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo();
            int position = info.position;
            MessageItem messageItem = messageItems.get (position);
            showRecallDialog (messageItem);

        } else {

            return false;
        }

        return true;
    }


    /**
     * Sets up the action bar, registers both receivers, binds the adapter to messageItems and
     * installs the paging listener and the context menu. The rows themselves are filled by
     * onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cc__msg__bcast__list);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        currentInstance = this;
        setTitle("  Sent Messages");

        ActionBar actionbar = getSupportActionBar();
        actionbar.setLogo (R.drawable.logo_gim_ab);
        actionbar.setDisplayUseLogoEnabled(true);
        actionbar.setDisplayShowHomeEnabled(true);

        if (broadcastMsgReceiver!= null) {
            IntentFilter intentFilter = new IntentFilter("CC_ThrToActivity");
            registerLocalReceiver(broadcastMsgReceiver,intentFilter);
        }

        if (pictureMsgReceiver != null) {
            IntentFilter intentFilter = new IntentFilter("CC_FromPictureToActivity");
            registerLocalReceiver(pictureMsgReceiver,intentFilter);
        }

        Resources resources = getResources();

        listView = (ListView) findViewById (R.id.msg_bcast_list);
        adapter = new MessageBroadcastListAdapter (currentInstance,messageItems,resources);
        listView.setAdapter(adapter);

        // Paging trigger: when row 2 becomes the first visible row of a non-empty list, one page
        // of older messages is loaded.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                if(scrollPending) {
                    if (firstVisibleItem != 2)
                        scrollPending = false;
                }

                if((firstVisibleItem == 2) && (totalItemCount != 0)) {

                    if (!scrollPending) {

                        scrollPending = true;

                        if (!loadingMore) {
                            loadingMore = true;
                            // The third getMessages argument is 0 on the first load and the
                            // current row count here, less the ad row, which is no stored message.
                            int offset = totalItemCount;
                            // With 11 rows of which one is the ad row, the offset is 10.
                            for (MessageItem item : messageItems)
                                if ("ads".equals(item.getKind())) offset--;
                            loadMoreItems(offset);
                        }
                    }
                }
            }
        });


        registerForContextMenu (listView);
    }

    /**
     * RECEIVER_NOT_EXPORTED exists from Android 13 (TIRAMISU) and keeps other apps from delivering
     * to these receivers. Older versions register without the flag.
     */
    private void registerLocalReceiver (BroadcastReceiver receiver, IntentFilter intentFilter) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Builds the long-press menu for a message row. View Image needs a file name and a non-zero
     * read state, and Open Document needs a file name and a downloaded row. The delete entry is
     * always added, and Recall Message only for the user's own messages not yet flagged 2048.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle ("Select The Action");

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;

        // The placeholder row of an empty list stands for no message and has no menu.
        if (position >= messageItems.size())
            return;
        MessageItem itemSelected = messageItems.get (position);
        String msgId = itemSelected.getKind();
        MessageRecord messageRecord = messageStore.getMessage (msgId);
        // The ad row has no message record and no menu.
        if (messageRecord == null)
            return;

        String sender = messageRecord.getFromUid();
        // Masking with 0x800 gives 0 or 2048, so the test below checks that the flag set by
        // showRecallDialog is absent.
        int recalled = messageRecord.getFlags() & 0x800;

        String filename = messageRecord.getFileName ();

        if ( (filename != null) && (itemSelected.getReadState() != 0) ) {

            menu.add(0,v.getId(),0, "View Image");
        }
        if ( (filename != null) && (itemSelected.isDownloaded()) ) {

            menu.add(0,v.getId(),0,"Open Document");
        }

        menu.add(0,v.getId(),0,deleteLabel);

        if (sender.equals (session.getUserKey()) && (recalled != 2048)) {
            menu.add(0,v.getId(),0,"Recall Message");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cc__msg__bcast__list, menu);
        return true;
    }

    /**
     * Unregisters the two receivers registered in onCreate.
     */
    @Override
    public void onDestroy () {

        super.onDestroy();
        unregisterReceiver(broadcastMsgReceiver);
        unregisterReceiver(pictureMsgReceiver);
    }

    /**
     * The exit entry sets the shared exit flag and finishes. onResume checks the same flag, so a
     * resumed instance closes as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_exit) {

            AppSession.exitRequested = true;
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the whole list on every resume from the first page. Pages added by scrolling are
     * dropped, and changes made in other screens show up.
     */
    @Override
    public void onResume() {

        super.onResume();

        if  (AppSession.exitRequested) {

            finish();
            return;
        }

        messageItems.clear();
        listView.invalidate();

        loadMessages ();
        adapter.notifyDataSetChanged();
    }
}
