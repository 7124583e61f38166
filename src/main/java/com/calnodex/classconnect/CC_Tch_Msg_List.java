/*
 * Shows the top-level message threads of one group to the signed-in user, and lets them post text
 * or file messages, delete threads and recall their own messages. onCreate sets up the views,
 * registers two broadcast receivers and fills items through loadMessages. onResume clears items
 * and reloads them each time, and scrolling near the top pulls older pages through
 * loadMoreMessages. Every row is a ClassDetails in items, the list that MessageListAdapter reads,
 * so each change to items is followed by notifyDataSetChanged. A picked attachment waits in
 * attachPath or driveUri from onActivityResult until the send tap, and these two fields outlive
 * recreation through the saved instance state.
 */
package com.calnodex.classconnect;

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
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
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
 * Expects a "gid" string extra in its launch intent; loadMessages and onCreate both read it to
 * choose the group whose threads are listed.
 */
public class CC_Tch_Msg_List extends AppCompatActivity {

    /**
     * Application context, assigned in onCreate after the receivers are registered; used for
     * toasts, file-info lookups and copies.
     */
    public Context context;
    AppSession account;
    String sid;
    /**
     * Set to this in onCreate and handed to MessageListAdapter as its owner.
     */
    public CC_Tch_Msg_List instance = null;
    ListView threadList;
    DataStore database;
    MessageListAdapter adapter;
    /**
     * Backing list shared with the adapter; the message id sits in name and the body text in code,
     * and the special name "ads" marks the advertisement row.
     */
    public ArrayList<ClassDetails> items = new ArrayList<ClassDetails>();
    GroupRecord group;
    String groupId;
    String parentGid;
    /**
     * 1 when the group id contains "MNT", and then parentGid stays null so the queries and the
     * target choice ignore any parent group.
     */
    int groupType = 0;
    /**
     * Guards against a second page load starting while one is running; loadMoreMessages clears it
     * when it finishes.
     */
    boolean loadingMore = false;
    boolean hasCamera = false;
    int numCameras = 0;
    /**
     * Set when the first visible row reaches index 2 and cleared once the list scrolls away, so
     * one arrival at that row asks for one page only.
     */
    boolean scrollPending = false;
    String targetGid;
    Spinner targetSpinner;
    /**
     * True when posting is off for this group; onResume then leaves the compose buttons alone.
     */
    boolean readOnly = false;
    /**
     * Read from account.getSchoolType in onCreate and again in onResume; 10 blocks the response
     * screen and renames the delete action, and only 30 restores the compose buttons on resume.
     */
    int threadType = 30;
    CheckBox selectCheckBox;
    TextView msgCheckLabel;
    ImageButton camButton;
    ImageButton sendButton;
    ImageButton attButton;
    /**
     * The context menu shows this text and onContextItemSelected matches the chosen item against
     * it with equals, so both follow the type 10 rename.
     */
    String deleteLabel = "Delete Message Thread";
    /**
     * Request code passed to the document picker and checked in onActivityResult, so only that
     * picker's result is taken as an attachment.
     */
    int fileRequestCode = 1371;
    /**
     * Local file path of a picked attachment that has not been sent yet; the send handler reads it
     * and onSaveInstanceState keeps it.
     */
    private String attachPath = null;
    /**
     * Uri of a picked document that account.isGoogleDriveDocument accepted; the send handler
     * checks it before attachPath.
     */
    private Uri driveUri = null;

    /**
     * Adds a row when a picture message for this group is reported with
     * "CC_FromPictureToActivity"; the extras use the cc_ prefix.
     */
    private BroadcastReceiver pictureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msgId = intent.getStringExtra("cc_msgid");
            String fromId = intent.getStringExtra("cc_sid");
            String gid = intent.getStringExtra("cc_gid");


            // Broadcasts for other groups are ignored, so only threads of the open group reach
            // items.
            if (groupId.equals(gid)) {
                MessageRecord msgRecord = database.getMessage(msgId);
                if (msgRecord != null) {
                    int responses = msgRecord.bodyKind;
                    int unread = msgRecord.status;
                    String responseInfo = "Responses: " + Integer.toString(responses);
                    String statusInfo = "Unread: " + Integer.toString(unread);
                    long epochTime = msgRecord.getTimestamp();
                    Date dd = new Date(epochTime);
                    // Formats the record's epoch milliseconds in the default time zone, e.g. 0 in
                    // UTC becomes "01/01/70 00:00".
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm");
                    String dateStr = sdf.format(dd);
                    ClassDetails classDetail = new ClassDetails();
                    classDetail.setName(msgId);
                    // The attachment name field goes into the row unchanged; unlike
                    // threadReceiver, no decryption is tried here.
                    classDetail.setCode(msgRecord.attachmentName);
                    classDetail.setTeacher(responseInfo);
                    classDetail.setRoom(statusInfo);
                    classDetail.setSchedule(dateStr);
                    items.add(classDetail);
                    // Appends at the end of items and scrolls to the last row on the UI thread.
                    refreshList();
                } else {
                    LogConfig.logWarning(LogConfig.Module.MOD_TCH_MSG_LIST, "CC_Tch_Msg_List", "For some reason, image msg is still not in DB");
                }

            }
        }
    };

    /**
     * Asks for confirmation, then marks the chosen message and stores a second record that
     * announces the recall to the connection.
     */
    private void confirmRecall(final ClassDetails classDetails) {
        new AlertDialog.Builder(this)
                .setMessage("Are you sure you want to recall the message?")

                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // 2048 marks the message as recalled
                        database.setMessageFlag(classDetails.getName(), 2048);

                        adapter.notifyDataSetChanged();
                        // Reads the record back after the flag change, so the copy that is changed
                        // and stored below already carries the recalled flag.
                        MessageRecord oldMessage = database.getMessage(classDetails.getName());
                        String uid = account.getUserKey();
                        // A fresh message id built from the user key; it is also the key for the
                        // encryption below, since the decrypt calls elsewhere use a record's
                        // message id as the key.
                        String key = account.appendTimestamp(uid);
                        String encr;
                        try {
                            // The body of the new record is the recalled message's id, encrypted
                            // under the new id, so a reader can find which message to withdraw.
                            encr = AppSession.encryptString(key, oldMessage.getMessageId());
                        } catch (Exception ee) {
                            LogConfig.logError(LogConfig.Module.MOD_MSG_INDV_RESP, "CC_Indv_Msg_Response", "Encrypt Exception");
                            return;
                        }
                        // Turns the same object into the new record: new id, empty sender and
                        // file, current time and zeroed response and unread counts. addMessage
                        // then stores it as a further message.
                        oldMessage.setAttachmentName(encr);
                        oldMessage.setMessageId(key);
                        oldMessage.setSender("");
                        oldMessage.setFlags(4112);
                        oldMessage.timestamp = account.now();
                        oldMessage.setFileName("");
                        oldMessage.bodyKind = 0;
                        oldMessage.status = 0;
                        database.addMessage(oldMessage);
                        // Announces the new id so the connection side can pick up the stored
                        // record.
                        broadcastMessage(key, oldMessage.key, oldMessage.category);
                    }
                })

                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Nothing to do
                    }
                })
                .show();
    }

    /**
     * Removes a thread after confirmation; pos must still be the row's index in items when Yes is
     * tapped, because the row is removed by position.
     */
    private void confirmDeleteThread(final MessageRecord msgRecord, final ClassDetails classDetails, final int pos) {
        new AlertDialog.Builder(this)
                .setMessage("Are you sure you want to delete the message thread including all associated responses?")

                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Only records that name a file have local storage to remove; images go
                        // through deleteImage, other files are deleted at their attachment path.
                        String fileName = msgRecord.getFileName();
                        if (fileName !=  null && !fileName.isEmpty()) {
                            try {
                                boolean isImage = AppSession.isImageFile(fileName);
                                if (isImage) {
                                    account.deleteImage(fileName);
                                } else {
                                    // isImage is always false on this branch, so the document
                                    // attachment path is built.
                                    String pathName = AppSession.buildAttachmentPath(isImage, fileName, null);
                                    File fileObj = new File(pathName);
                                    if (pathName != null && fileObj.exists()) {
                                        fileObj.delete();
                                    }
                                    LogConfig.logInfo(LogConfig.Module.MOD_TCH_MSG_LIST, "CC_Tch_Msg_List", "Deleted  " + pathName);
                                }



                            } catch (IOException ee) {
                                // A failed file delete is only logged; the database rows are still
                                // removed below.
                                LogConfig.logError(LogConfig.Module.MOD_TCH_MSG_LIST, "CC_Tch_Msg_List", "Delete could not find file" + ee.toString());

                            } catch (Exception ee) {
                                LogConfig.logError(LogConfig.Module.MOD_TCH_MSG_LIST, "CC_Tch_Msg_List", "Java.Lang.Exception" + ee.toString());

                            }
                        }

                        // The record's kind field is used as the group id for the counter updates.
                        GroupRecord group = database.getGroup(msgRecord.kind);
                        if (group != null) {
                            // Example: threadCount 5, unreadCount 2 and flag bit 1 set give 4
                            // threads and 1 unread; with bit 1 clear only the thread count drops.
                            int newCount = group.threadCount - 1;
                            int newUnread = group.unreadCount - 1;
                            database.updateGroupThreads(msgRecord.kind, newCount);
                            if ((msgRecord.getFlags() & 1) > 0)
                                database.updateGroupUnreadCount(msgRecord.kind, newUnread);
                        }

                        // Attachments and replies go before the parent message, then the row
                        // leaves items and the list redraws.
                        String msgKey = classDetails.getName();
                        account.deleteAttachments(msgKey);
                        database.deleteMessageReplies(classDetails.getName());
                        database.deleteMessage(classDetails.getName());
                        items.remove(pos);
                        adapter.notifyDataSetChanged();

                    }
                })


                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Nothing to do
                    }
                })
                .show();


    }

    /**
     * Sends the implicit "CC_ToConnection" broadcast with the message id, sender id and group id
     * as cc_ extras; the receiver side handles transport.
     */
    private void broadcastMessage(String msgId, String fromId, String gid) {
        Intent intent = new Intent();
        intent.setAction("CC_ToConnection");
        intent.putExtra("cc_msgid", msgId);
        intent.putExtra("cc_sid", fromId);
        intent.putExtra("cc_gid", gid);
        sendBroadcast(intent);
    }

    /**
     * Sends "CC_FileUploadToConnection" with the full local path of the copied attachment, so the
     * upload can read the file.
     */
    private void broadcastFileUpload(String fromId, String msgId, String fileName) {
        Intent intent = new Intent();
        intent.setAction("CC_FileUploadToConnection");
        intent.putExtra("cc_sid", fromId);
        intent.putExtra("cc_mid", msgId);
        intent.putExtra("cc_fn", fileName);
        sendBroadcast(intent);

    }


    /**
     * Adds a row when a new thread for this group is reported with "CC_ThrToActivity"; the extras
     * here use the b prefix, not cc_.
     */
    private BroadcastReceiver threadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msgId = intent.getStringExtra("bmsgid");
            String fromId = intent.getStringExtra("bruid");
            String gid = intent.getStringExtra("bgid");


            if (groupId.equals(gid)) {
                MessageRecord msgRecord = database.getMessage(msgId);
                if (msgRecord != null) {
                    int responses = msgRecord.bodyKind;
                    int unread = msgRecord.status;
                    String responseInfo = "Responses: " + Integer.toString(responses);
                    String statusInfo = "Unread: " + Integer.toString(unread);
                    long epochTime = msgRecord.getTimestamp();
                    Date dd = new Date(epochTime);
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm");
                    String dateStr = sdf.format(dd);
                    String messageBody;
                    // A size above 1 or an empty body field gets the update notice text instead of
                    // a decrypted body.
                    if (msgRecord.getSize() > 1 || msgRecord.attachmentName == null || msgRecord.attachmentName.trim().isEmpty()) {
                        messageBody = "This message was generated using a newer version of the app. Please update your app to the latest version to be able to read this message";
                    } else {
                        try {
                            // The message id is the decryption key, matching how the send handler
                            // encrypts with the new key.
                            messageBody = AppSession.decryptString(msgId, msgRecord.attachmentName);
                        } catch (Exception ee) {
                            LogConfig.logError(LogConfig.Module.MOD_TCH_MSG_LIST, "CC_Tch_Msg_List", "Decrypt Exception");
                            // Unlike loadMessages, a decrypt failure here drops the row instead of
                            // showing the notice text.
                            return;
                        }
                    }
                    ClassDetails classDetail = new ClassDetails();
                    classDetail.setName(msgId);
                    classDetail.setCode(messageBody);
                    classDetail.setTeacher(responseInfo);
                    classDetail.setRoom(statusInfo);
                    classDetail.setSchedule(dateStr);
                    items.add(classDetail);
                    refreshList();
                } else {
                    LogConfig.logWarning(LogConfig.Module.MOD_TCH_MSG_LIST, "CC_Tch_Msg_List", "For some reason, msg is still not in DB");
                }

            }
        }
    };


    /**
     * Loads the next page of up to 10 older top-level messages and puts them above the rows
     * already shown; index is the number of stored messages already listed.
     */
    private void loadMoreMessages(int index) {
        String uid = account.getUserKey();
        // No query runs while the user key is null, "0" or "CCTMPUID00", though loadingMore is
        // still reset at the end.
        if (uid != null && !uid.equals("0") && !uid.equals("CCTMPUID00")) {
            // Same query as loadMessages except for the starting index passed as the third
            // argument.
            ArrayList<MessageRecord> pMsgs = database.getTopLevelMessages(groupId, 10, index, parentGid, 61572);
            if (pMsgs != null) {
                LogConfig.logInfo(LogConfig.Module.MOD_TCH_MSG_LIST, "CC_Tch_Msg_List", "additems: UID is " + uid + " and num msgs is " + pMsgs.size());
                for (int j = 0; j < pMsgs.size(); j++) {
                    // Walks the result from last to first; with records p0..p9, p9 is built first
                    // and ends up at position 0.
                    int responses = pMsgs.get(pMsgs.size() - j - 1).bodyKind;
                    int unread = pMsgs.get(pMsgs.size() - j - 1).status;
                    String responseInfo = "Responses: " + Integer.toString(responses);
                    String statusInfo = "Unread: " + Integer.toString(unread);
                    long now = pMsgs.get(pMsgs.size() - j - 1).getTimestamp();
                    Date dd = new Date(now);
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm");
                    String dateStr = sdf.format(dd);
                    String messageBody;
                    String attName = pMsgs.get(pMsgs.size() - j - 1).getAttachmentName();
                    String key = pMsgs.get(pMsgs.size() - j - 1).getMessageId();
                    if (pMsgs.get(pMsgs.size() - j - 1).getSize() > 1 || attName == null || attName.trim().isEmpty()) {
                        messageBody = "This message was generated using a newer version of the app. Please update your app to the latest version to be able to read this message";
                    } else {
                        try {
                            messageBody = AppSession.decryptString(key, attName);
                        } catch (Exception ee) {
                            LogConfig.logError(LogConfig.Module.MOD_TCH_MSG_LIST, "CC_Tch_Msg_List", "Decrypt Exception");
                            // A decrypt failure still gives a row, holding the same notice text as
                            // a newer-format message.
                            messageBody = "This message was generated using a newer version of the app. Please update your app to the latest version to be able to read this message";
                        }
                    }
                    ClassDetails classDetail = new ClassDetails();
                    classDetail.setCode(messageBody);
                    classDetail.setName(key);
                    classDetail.setTeacher(responseInfo);
                    classDetail.setRoom(statusInfo);
                    classDetail.setSchedule(dateStr);
                    // Inserting at j keeps the page's own order while pushing every existing row
                    // down, e.g. 10 new records move the old row at 0 to 10.
                    items.add(j, classDetail);

                }
                // Selects two rows past the inserted block, e.g. 10 new records select index 12,
                // so the view stays near where the user was reading.
                final int loadIndex = pMsgs.size() + 2;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                        threadList.setSelection(loadIndex);
                    }
                });
            }
        }

        // Cleared on every path, including the early exit for an unset user key, so later scrolls
        // can load again.
        loadingMore = false;
    }


    /**
     * Runs on the UI thread so it may be called from receivers and click handlers alike; selecting
     * getCount() - 1 scrolls to the newest row at the bottom.
     */
    private void refreshList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                threadList.setSelection(adapter.getCount() - 1);
            }
        });
    }

    /**
     * For thread type 10 nothing opens; otherwise the response screen gets the parent message id,
     * school id and group id.
     */
    public void openResponse(String pmsgId) {
        if (threadType == 10)
            return;
        final Intent intent = new Intent(getBaseContext(), CC_Tch_Msg_Response.class);
        intent.putExtra("pmsg_id", pmsgId);
        intent.putExtra("sid", sid);
        intent.putExtra("gid", groupId);
        startActivity(intent);

    }

    /**
     * Builds a row from a stored message and appends it; the send handler calls it right after
     * saving the record.
     */
    public void addMessage(String msgId, int category) {
        MessageRecord msgRecord = database.getMessage(msgId);
        if (msgRecord != null) {
            int responses = msgRecord.bodyKind;
            int unread = msgRecord.status;
            String responseInfo = "Responses: " + Integer.toString(responses);
            String statusInfo = "Unread: " + Integer.toString(unread);
            long epochTime = msgRecord.getTimestamp();
            Date dd = new Date(epochTime);
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm");
            String dateStr = sdf.format(dd);
            String messageBody;
            // An empty body field gives an empty row text rather than the notice text used by the
            // list loaders.
            if (msgRecord.attachmentName == null || msgRecord.attachmentName.trim().isEmpty()) {
                messageBody = "";
            } else {
                try {
                    messageBody = AppSession.decryptString(msgId, msgRecord.attachmentName);
                } catch (Exception ee) {
                    LogConfig.logError(LogConfig.Module.MOD_TCH_MSG_LIST, "CC_Tch_Msg_List", "Decrypt Exception");
                    // On decrypt failure no row is added and the list is not refreshed.
                    return;
                }
            }
            ClassDetails classDetail = new ClassDetails();
            classDetail.setName(msgId);
            classDetail.setCode(messageBody);
            classDetail.setTeacher(responseInfo);
            classDetail.setRoom(statusInfo);
            classDetail.setSchedule(dateStr);
            // Appends after every existing row, including an ad row if loadMessages added one.
            items.add(classDetail);

            refreshList();

        } else {
            LogConfig.logWarning(LogConfig.Module.MOD_TCH_MSG_LIST, "CC_Tch_Msg_List", "updateDisplay, For some reason, message is still not in DB");
        }

    }

    /**
     * Opens what a tapped row points to: for the ad row, a link or attachment; for a thread, the
     * response screen.
     */
    public void openItem(int position) {
        Intent intent;
        ClassDetails item = items.get(position);
        String name = item.getName();

        // The ad row's index selects the ad record; an empty link falls back to the attachment
        // URL, and with both empty the tap does nothing.
        if (name.equals("ads")) {
            AdItem ad = database.getAd(item.getIndex());
            String uri = ad.getUrl();
            String attachUrl = ad.getAttachmentUrl();
            if (uri.equals(""))  {
                if (attachUrl.equals("")) return;
                account.openAttachment(getApplicationContext(), attachUrl);
                return;
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            }
        } else {
            // Type 10 threads have no response screen, matching openResponse.
            if (threadType == 10)
                return;

            intent = new Intent(getBaseContext(), CC_Tch_Msg_Response.class);
            intent.putExtra("pmsg_id", name);
            intent.putExtra("sid", sid);
            intent.putExtra("gid", groupId);
        }
        startActivity(intent);

    }


    /**
     * Fills items with the first page of threads; database, threadList and adapter must be set
     * first, as onCreate does before calling it.
     */
    public void loadMessages() {

        Intent intent = getIntent();
        account = AppSession.getInstance();
        // Initialises the shared session with this activity and flushes its pending work before
        // any user key is read.
        account.initData(this);
        account.flushPending();

        groupId = intent.getStringExtra("gid");
        //
        // Set the page title
        //
        group = database.getGroup(groupId);
        // The group record comes from the "gid" extra and sets the title and school id.
        setTitle("  " + group.getName() + " - Topics");
        ActionBar actionBar = getSupportActionBar();
        actionBar.setLogo(R.drawable.logo_gim_ab);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        sid = group.getSid();
        // Group ids containing "MNT" are queried without a parent group, others with the stored
        // parentGid.
        if (groupId.contains("MNT")) {
            groupType = 1;
            parentGid = null;
        } else {
            groupType = 0;
            parentGid = group.parentGid;
        }

        String uid = account.getUserKey();
        if (uid != null && !uid.equals("0") && !uid.equals("CCTMPUID00")) {
            // First page: up to 10 top-level messages from index 0, walked in reverse below like
            // loadMoreMessages.
            ArrayList<MessageRecord> pMsgs = database.getTopLevelMessages(groupId, 10, 0, parentGid, 61572);
            if (pMsgs != null) {
                LogConfig.logInfo(LogConfig.Module.MOD_TCH_MSG_LIST, "CC_Tch_Msg_List", "UID is " + uid + " and GID, PGID is: " + groupId + "  , " + parentGid + " and num pmsgs is " + pMsgs.size());
                for (int j = 0; j < pMsgs.size(); j++) {
                    int responses = pMsgs.get(pMsgs.size() - j - 1).bodyKind;
                    int unread = pMsgs.get(pMsgs.size() - j - 1).status;
                    String responseInfo = "Responses: " + Integer.toString(responses);
                    String statusInfo = "Unread: " + Integer.toString(unread);
                    long epochTime = pMsgs.get(pMsgs.size() - j - 1).getTimestamp();
                    Date dd = new Date(epochTime);
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm");
                    String dateStr = sdf.format(dd);
                    String messageBody;
                    String attName = pMsgs.get(pMsgs.size() - j - 1).getAttachmentName();
                    String key = pMsgs.get(pMsgs.size() - j - 1).getMessageId();
                    if (pMsgs.get(pMsgs.size() - j - 1).getSize() > 1 || attName == null || attName.trim().isEmpty()) {
                        messageBody = "This message was generated using a newer version of the app. Please update your app to the latest version to be able to read this message";
                    } else {
                        try {
                            messageBody = AppSession.decryptString(key, attName);
                        } catch (Exception ee) {
                            LogConfig.logError(LogConfig.Module.MOD_TCH_MSG_LIST, "CC_Tch_Msg_List", "Decrypt Exception");
                            messageBody = "This message was generated using a newer version of the app. Please update your app to the latest version to be able to read this message";
                        }
                    }
                    ClassDetails classDetail = new ClassDetails();
                    classDetail.setCode(messageBody);
                    classDetail.setName(key);
                    classDetail.setTeacher(responseInfo);
                    classDetail.setRoom(statusInfo);
                    classDetail.setSchedule(dateStr);
                    items.add(classDetail);
                }
                School school = database.getSchool(sid);
                // The ad row is added only when school flag 0x100 is clear and the database
                // reports ads for the school; it goes last, and selection moves back one more row,
                // e.g. 5 messages select index 3 instead of 4.
                if ((school.getFlags() & 0x100) != 0 || database.hasNoAdsForSchool(sid)) {
                    threadList.setSelection(pMsgs.size() - 1);
                } else {
                    ClassDetails classDetail = new ClassDetails();
                    classDetail.setName("ads");
                    classDetail.setSchedule("");
                    items.add(classDetail);
                    threadList.setSelection(pMsgs.size() - 2);
                }
            }
        } else {
            LogConfig.logWarning(LogConfig.Module.MOD_TCH_MSG_LIST, "CC_Tch_Msg_List", "UID is not yet initialized and is 0");
        }
    }

    /**
     * Handles the document picker result: checks the chosen file, remembers it as the pending
     * attachment and switches the compose field into attachment mode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        if (requestCode == fileRequestCode && resultCode == Activity.RESULT_OK) {
            Uri uri = null;
            if (resultData != null) {
                uri = resultData.getData();
                if (uri != null) {
                    try {
                        EditText myMsg = (EditText) findViewById(R.id.msg_thr_new);
                        // Drive documents are kept as a Uri and sized through getFileInfo; other
                        // Uris are resolved to a local path and sized with File.length.
                        if (account.isGoogleDriveDocument(uri)) {
                            driveUri = uri;
                            CountLabel dfinfo = account.getFileInfo(context, driveUri);
                            if (dfinfo != null) {
                                // A zero-byte file is refused and the pending Uri cleared, so a
                                // later send goes out as plain text.
                                if (dfinfo.count < 1) {
                                    Toast.makeText(context, "Not a valid file, contains zero bytes", Toast.LENGTH_SHORT).show();
                                    driveUri = null;
                                    return;
                                }
                                // size limit applies to non-image attachments only
                                if (!AppSession.isImageFile(dfinfo.label) && dfinfo.count > 716900) {
                                    // Only files that isImageFile rejects are held to the
                                    // 716900-byte limit, e.g. an 800000-byte document is refused.
                                    LogConfig.logInfo(LogConfig.Module.MOD_MSG_LIST, "CC_Msg_List", "Drive File Attachment size:" + dfinfo.count + " beyond limit");
                                    Toast.makeText(context, "Can't attach, size exceeds allowable limit: " + 700 + " kb", Toast.LENGTH_SHORT).show();
                                    driveUri = null;
                                    return;
                                }

                                myMsg.setText("Attached " + dfinfo.label);
                            } else {
                                // A Drive file whose name and size cannot be read is not attached.
                                driveUri = null;
                                return;
                            }

                        } else {
                            attachPath = AppSession.getPathFromUri(context, uri);
                            long fsize = new File(attachPath).length();
                            // The display name is everything after the last slash, e.g.
                            // "/sdcard/a/b.pdf" gives "b.pdf".
                            String fname = attachPath.substring(attachPath.lastIndexOf("/") + 1);
                            if (fsize < 1) {
                                Toast.makeText(context, "Not a valid file, contains zero bytes", Toast.LENGTH_SHORT).show();
                                attachPath = null;
                                return;
                            }
                            if (!AppSession.isImageFile(fname) && fsize > 716900) {
                                LogConfig.logInfo(LogConfig.Module.MOD_TCH_MSG_LIST, "CC_Tch_Msg_List", "Attachment size:" + fsize + " beyond limit");
                                Toast.makeText(context, "Can't attach, size exceeds allowable limit: " + 700 + " kb", Toast.LENGTH_SHORT).show();
                                attachPath = null;
                                return;
                            }
                            LogConfig.logInfo(LogConfig.Module.MOD_TCH_MSG_LIST, "CC_Tch_Msg_List", "FILE ATTACH FUNCTON Uri: " + attachPath);
                            myMsg.setText("Attached " + fname);
                        }
                        // Input type 0 makes the field non-editable, so the blue "Attached ..."
                        // text stands as a label until the send handler restores text input.
                        myMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.abc_text_size_small_material));
                        myMsg.setTextColor(Color.BLUE);
                        myMsg.setInputType(0);

                        // Only send stays visible, so a second attachment or camera message cannot
                        // be started while one is pending.
                        attButton.setVisibility(View.GONE);
                        camButton.setVisibility(View.GONE);
                        sendButton.setVisibility(View.VISIBLE);

                    } catch (Exception ex) {
                        LogConfig.logError(LogConfig.Module.MOD_TCH_MSG_LIST, "CC_Tch_Msg_List", "Exception in File Attachment" + ex.toString());
                    }

                }
            }

        }
    }
    /**
     * Runs the action picked from a row's context menu; all actions look the row up by the menu's
     * position in items.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getTitle() == "View Image") {
            int index = ((AdapterContextMenuInfo) item.getMenuInfo()).position;
            ClassDetails itm = items.get(index);

            String msgId = itm.getName();
            MessageRecord msg = database.getMessage(msgId);
            String content = msg.getFileName();
            // Image attachments are opened from the public Pictures directory by file name, with
            // read permission granted to the viewer.
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
            path += "/" + content;
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setDataAndType(AppSession.contentUri(getApplicationContext(), new File(path)), "image/*");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(i);
        } else if (item.getTitle() == "Open Document") {
            int index = ((AdapterContextMenuInfo) item.getMenuInfo()).position;
            ClassDetails itm = items.get(index);
            String msgId = itm.getName();
            MessageRecord msg = database.getMessage(msgId);
            try {
                // Documents are opened from their attachment path with a MIME type taken from the
                // file path; a missing viewer shows a toast instead of failing.
                String pathName = AppSession.buildAttachmentPath(false, msg.getFileName(), null);
                File file = new File(pathName);
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setDataAndType(AppSession.contentUri(getApplicationContext(), file), AppSession.getMimeType(file.getAbsolutePath()));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ee) {
                    Toast.makeText(context, "Can't open Document. Viewer not available", Toast.LENGTH_SHORT).show();
                    LogConfig.logError(LogConfig.Module.MOD_TCH_MSG_LIST, "CC_Tch_Msg_List", "File Viewer Exception" + ee.toString());
                }
            } catch (IOException ee) {
                Toast.makeText(context, " Cannot open the file", Toast.LENGTH_SHORT).show();
            }
        } else if (item.getTitle().equals(deleteLabel)) {
            int index = ((AdapterContextMenuInfo) item.getMenuInfo()).position;
            ClassDetails itm = items.get(index);
            String msgId = itm.getName();
            MessageRecord msg = database.getMessage(msgId);
            confirmDeleteThread(msg, itm, index);
        } else if (item.getTitle() == "Recall Message") {
            int index = ((AdapterContextMenuInfo) item.getMenuInfo()).position;
            ClassDetails itm = items.get(index);
            confirmRecall(itm);
        } else {
            // Titles not handled here return false so the framework may pass the item on.
            return false;
        }
        return true;

    }

    /**
     * Builds the screen: restores a pending attachment, registers the receivers, loads the first
     * page and sets up the compose area according to read-only state.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cc__msg__list);

        // Restores a pending attachment saved before recreation, as onRestoreInstanceState does
        // later.
        if (savedInstanceState != null) {
            attachPath = savedInstanceState.getString("attFilePath");
            driveUri = savedInstanceState.getParcelable("driveURL");
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        instance = this;
        // Permits every operation on the main thread, where the click handlers and receivers here
        // run their database and file work.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

        StrictMode.setThreadPolicy(policy);
        // Receivers registered without a handler run on the main thread, so they cannot fire until
        // onCreate has finished and database and context are set. onDestroy unregisters both.
        if (threadReceiver != null) {
            IntentFilter filter = new IntentFilter("CC_ThrToActivity");
            registerReceiver(threadReceiver, filter);
        }
        if (pictureReceiver != null) {
            IntentFilter pfilter = new IntentFilter("CC_FromPictureToActivity");
            registerReceiver(pictureReceiver, pfilter);
        }

        context = getApplicationContext();
        database = DataStore.getInstance(context);

        Resources res = getResources();

        threadList = (ListView) findViewById(R.id.msg_thr_list);
        // The adapter holds items itself, so items must never be replaced, only changed in place.
        adapter = new MessageListAdapter(instance, items, res);

        threadList.setAdapter(adapter);
        loadMessages();

        threadList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Leaving row 2 re-arms the trigger for the next arrival there.
                if (scrollPending && firstVisibleItem != 2)
                    scrollPending = false;
                // An empty list never triggers a load.
                if (firstVisibleItem == 2 && totalItemCount != 0) {
                    if (scrollPending == false) {  //ensure that function is called only once per scrolling
                        scrollPending = true;
                        if (loadingMore == false) {

                            loadingMore = true;
                            // The ad row is no stored message, so it does not count in the offset.
                            int offset = totalItemCount;
                            for (ClassDetails item : items)
                                if ("ads".equals(item.getName())) offset--;
                            // Example: 11 rows including one ad row give offset 10, so the query
                            // starts after the ten messages already shown.
                            loadMoreMessages(offset);
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });

        String gid = getIntent().getStringExtra("gid");
        GroupRecord myGroup = database.getGroup(gid);

        // Depends on sid, which loadMessages set from the group record just before.
        threadType = account.getSchoolType(sid);
        if (threadType == 10)
            deleteLabel = "Delete Message";

        // posting is allowed only for non-read-only groups with type 30, 20 or 15
        if ((myGroup.getFlags() & 0x4000) != 0 ||
                (threadType != 30 && threadType != 20 && threadType != 15)) {
            readOnly = true;
            EditText myMsg = (EditText) findViewById(R.id.msg_thr_new);

            camButton = (ImageButton) findViewById(R.id.msg_thr_cam_button);
            sendButton = (ImageButton) findViewById(R.id.msg_thr_send_button);
            attButton = (ImageButton) findViewById(R.id.msg_thr_att_button);
            targetSpinner = (Spinner) findViewById(R.id.msg_thr_target);
            selectCheckBox = (CheckBox) findViewById(R.id.chkbox_sel);
            msgCheckLabel = (TextView) findViewById(R.id.chkbox_msg);
            targetSpinner.setVisibility(View.GONE);
            myMsg.setVisibility(View.GONE);
            camButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            attButton.setVisibility(View.GONE);
            selectCheckBox.setVisibility(View.GONE);
            msgCheckLabel.setVisibility(View.GONE);

        } else {
            targetSpinner = (Spinner) findViewById(R.id.msg_thr_target);
            // With no parent group the spinner is hidden and posts go to this group; otherwise the
            // spinner picks this group at position 0 or the parent group at any other position.
            if (groupType == 1 || myGroup.parentGid == null || myGroup.parentGid.trim().equals("")) {
                targetGid = groupId;
                targetSpinner.setVisibility(View.GONE);


            } else {
                targetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0,
                                               View arg1, int arg2, long arg3) {
                        if (targetSpinner.getSelectedItemPosition() == 0) {
                            targetGid = groupId;
                        } else
                            targetGid = group.parentGid;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {

                    }

                });
            }


            final EditText myMsg = (EditText) findViewById(R.id.msg_thr_new);
            camButton = (ImageButton) findViewById(R.id.msg_thr_cam_button);
            sendButton = (ImageButton) findViewById(R.id.msg_thr_send_button);
            attButton = (ImageButton) findViewById(R.id.msg_thr_att_button);
            selectCheckBox = (CheckBox) findViewById(R.id.chkbox_sel);
            // Removes any checked-change listener; the box is only read when a message is sent.
            selectCheckBox.setOnCheckedChangeListener(null);

            myMsg.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Touching the text field switches to the send button; returning false lets
                    // the field still handle the touch and place the cursor.
                    camButton.setVisibility(View.GONE);
                    sendButton.setVisibility(View.VISIBLE);
                    attButton.setVisibility(View.GONE);
                    return false;  // cursor moves
                }
            });


            numCameras = Camera.getNumberOfCameras();
            PackageManager pm = getPackageManager();
            hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
            LogConfig.logInfo(LogConfig.Module.MOD_TCH_MSG_LIST, "CC_Tch_Msg_List", "Hascam is " + hasCamera + " and numcams is " + numCameras);
            // The camera button is shown by default only when the camera feature is present and at
            // least one camera exists; otherwise send is shown.
            if (hasCamera && numCameras != 0) {
                sendButton.setVisibility(View.GONE);
                camButton.setVisibility(View.VISIBLE);

            } else {
                camButton.setVisibility(View.GONE);

                sendButton.setVisibility(View.VISIBLE);

            }

            attButton.setVisibility(View.VISIBLE);

            // Looks up the same view as the field attButton; the listener goes on that view.
            ImageButton attButton = (ImageButton) findViewById(R.id.msg_thr_att_button);
            attButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the system document picker for any openable file; the result returns
                    // to onActivityResult under fileRequestCode.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");

                    startActivityForResult(intent, fileRequestCode);

                }

            });
            ImageButton camButton = (ImageButton) findViewById(R.id.msg_thr_cam_button);
            camButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent = new Intent(getBaseContext(), CC_Picture.class);
                    // Base flag 16, with 0x100 added when the select box is checked, the same rule
                    // the send handler uses.
                    int msgFlags = 16;
                    if (selectCheckBox.isChecked())
                        msgFlags |= 0x100;
                    intent.putExtra("mygid", groupId);
                    intent.putExtra("gid", targetGid);
                    intent.putExtra("sid", sid);
                    // The picture screen gets an empty parent message id, so the picture becomes a
                    // new thread for the target group.
                    intent.putExtra("pmsgid", "");
                    intent.putExtra("r_gid", targetGid);
                    intent.putExtra("m_gid", "");
                    intent.putExtra("r_uid", "");
                    intent.putExtra("msgflag", msgFlags);
                    intent.putExtra("mtype", 0);
                    startActivity(intent);
                }
            });


            // Sends the composed message: a pending Drive document first, else a pending local
            // file, else the text encrypted with the new message id.
            ImageButton sendButton = (ImageButton) findViewById(R.id.msg_thr_send_button);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText myMsg = (EditText) findViewById(R.id.msg_thr_new);
                    String message = myMsg.getText().toString();
                    // Blank text sends nothing; with an attachment pending the field holds the
                    // "Attached ..." label, so this check passes.
                    if (message == null || message.trim().isEmpty()) return;
                    int msgFlags = 16;
                    if (selectCheckBox.isChecked())
                        msgFlags |= 0x100;

                    MessageRecord msgRecord;
                    String uid = account.getUserKey();
                    // The new message id doubles as the encryption key and as the id broadcast to
                    // the connection.
                    String key = account.appendTimestamp(uid);
                    long now = account.now();
                    if (driveUri != null) {

                        CountLabel driveFile = account.getFileInfo(context, driveUri);
                        boolean isImage = AppSession.isImageFile(driveFile.label);
                        // The copy below runs on the main thread, so the toast warns of a delay.
                        Toast.makeText(context, "Downloading file from Google Drive..this may take second(s)", Toast.LENGTH_SHORT).show();
                        try {
                            boolean result = false;
                            // Replaces the display name with the full local destination path,
                            // built with a short timestamp id of now.
                            driveFile.label = AppSession.buildAttachmentPath(isImage, driveFile.label, account.shortTimestampId(now));
                            // 0x40 marks an attachment; 0x200 is added for non-images. Example:
                            // box checked and a document gives 16 | 0x100 | 0x40 | 0x200 = 848.
                            msgFlags |= 0x40;
                            if (isImage)
                                result = account.saveImageFromUri(context, driveUri, 90, driveFile.label.substring(driveFile.label.lastIndexOf("/") + 1));
                            else {
                                result = account.copyUriToFile(context, driveUri, driveFile.label);
                                msgFlags |= 0x200;
                            }
                            // A failed compress or copy stops the send, leaving the pending Uri
                            // and the locked field as they are.
                            if (result == false) {
                                LogConfig.logError(LogConfig.Module.MOD_TCH_MSG_LIST, "CC_TCH_Msg_List", "Drive file Attachment did not go through, either compress or file copy failed");
                                return;
                            }
                            // The upload broadcast gets the full path, while the stored record
                            // keeps only the file name after the last slash.
                            broadcastFileUpload(sid, key, driveFile.label);

                            String fname = driveFile.label.substring(driveFile.label.lastIndexOf("/") + 1);
                            msgRecord = new MessageRecord(key, "", "", fname, uid, targetGid, targetGid, "", "", sid, 0, 0, account.getUserName(), null, now, 1, msgFlags, 0);
                        } catch (IOException ex1) {
                            Toast.makeText(context, "Not enough space to attach the file", Toast.LENGTH_SHORT).show();
                            return;
                        }


                    } else if (attachPath != null) {
                        Boolean result = false;
                        try {
                            msgFlags |= 0x40;
                            boolean isImage = AppSession.isImageFile(attachPath);
                            // message is reused to hold the destination path, and later just its
                            // file name.
                            message = AppSession.buildAttachmentPath(isImage, attachPath, account.shortTimestampId(now));

                            if (isImage) {
                                Uri srcUri = Uri.fromFile(new File(attachPath));
                                String rPath = message.substring(message.lastIndexOf("/") + 1);
                                result = account.saveImageFromUri(context, srcUri, 90, rPath);
                            } else {
                                // 0x200 is added here only when the copy wrote more than zero
                                // bytes; otherwise result stays false and the send stops.
                                long size = AppSession.copyFile(attachPath, message);
                                if (size > 0) {
                                    result = true;
                                    msgFlags |= 0x200;
                                }
                            }
                        } catch (IOException ex1) {
                            Toast.makeText(context, "Not enough space to attach the file", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (result == false) {
                            LogConfig.logError(LogConfig.Module.MOD_TCH_MSG_LIST, "CC_TCH_Msg_List", "Local File Attachment did not go through");
                            return;
                        }


                        broadcastFileUpload(sid, key, message);
                        message = message.substring(message.lastIndexOf("/") + 1);
                        msgRecord = new MessageRecord(key, "", "", message, uid, targetGid, targetGid, "", "", sid, 0, 0, account.getUserName(), null, now, 1, msgFlags, 0);
                    } else {
                        String emsg;
                        try {
                            emsg = AppSession.encryptString(key, message);
                        } catch (Exception ee) {
                            LogConfig.logError(LogConfig.Module.MOD_TCH_MSG_LIST, "CC_Tch_Msg_List", "Encrypt Exception");
                            return;
                        }
                        // Plain text is stored encrypted, with the new message id as the key, in
                        // the body position of the record.
                        msgRecord = new MessageRecord(key, "", emsg, "", uid, targetGid, targetGid, "", "", sid, 0, 0, account.getUserName(), null, now, 1, msgFlags, 0);
                    }
                    // The record is stored before the broadcasts, so receivers that read it by id
                    // find it.
                    database.addMessage(msgRecord);

                    myMsg.setText("");
                    selectCheckBox.setChecked(false);
                    if (hasCamera && numCameras != 0) {
                        sendButton.setVisibility(View.GONE);
                        camButton.setVisibility(View.VISIBLE);
                    } else {
                        camButton.setVisibility(View.GONE);
                        sendButton.setVisibility(View.VISIBLE);
                    }
                    attButton.setVisibility(View.VISIBLE);
                    myMsg.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Only a text send toggles the soft keyboard; after an attachment send the
                    // pending state is cleared and the field made editable and multi-line again.
                    if (attachPath == null && driveUri == null)
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    else {
                        attachPath = null;
                        driveUri = null;
                        myMsg.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT |
                                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                        myMsg.setMovementMethod(new ScrollingMovementMethod());
                    }

                    // Suppresses any pending window transition animation.
                    overridePendingTransition(0, 0);

                    // The thread count grows on this group even when the spinner sent the message
                    // to the parent group.
                    GroupRecord group = database.getGroup(groupId);
                    group.threadCount++;
                    database.updateGroupThreads(groupId, group.threadCount);

                    broadcastMessage(key, sid, groupId);
                    // The broadcast goes out before the row is added locally; addMessage reads the
                    // stored record to build the row.
                    addMessage(key, 1);

                }
            });

        }
        // Long-press on a row now calls onCreateContextMenu.
        registerForContextMenu(threadList);
    }

    /**
     * Builds the per-row menu; which items appear depends on the stored message and on the row's
     * status and done marks.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("Select The Action");

        // The placeholder row of an empty list stands for no message and has no menu.
        int index = ((AdapterContextMenuInfo) menuInfo).position;
        // The placeholder row of an empty list stands for no message and has no menu.
        if (index >= items.size())
            return;
        ClassDetails itm = items.get(index);

        String msgId = itm.getName();
        MessageRecord msg = database.getMessage(msgId);
        // The ad row has no message record and no menu.
        if (msg == null)
            return;
        String fromUid = msg.getFromUid();
        // Keeps only bit 0x800, the same 2048 value confirmRecall sets, so a recalled message
        // offers no recall.
        int flags = msg.getFlags() & 0x800;
        String content = msg.getFileName();

        // View Image needs a file name and a non-zero row status; Open Document needs a file name
        // and a row marked done.
        if (content != null && (itm.getStatus() != 0))
            menu.add(0, v.getId(), 0, "View Image");
        if (content != null && (itm.isDone()))
            menu.add(0, v.getId(), 0, "Open Document");

        // Every message row offers delete, and only messages sent from this user's key can be
        // recalled.
        menu.add(0, v.getId(), 0, deleteLabel);
        if (fromUid.equals(account.getUserKey()) && flags != 2048)
            menu.add(0, v.getId(), 0, "Recall Message");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cc__msg__list, menu);
        return true;
    }

    /**
     * Unregisters both receivers that onCreate registered, so no broadcast reaches this activity
     * after destruction.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        unregisterReceiver(threadReceiver);
        unregisterReceiver(pictureReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_exit) {
            // Sets the shared exit flag; onResume finishes this activity whenever the flag is set.
            AppSession.exitRequested = true;
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Restores the pending attachment under the same keys onSaveInstanceState writes.
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState) {

        super.onRestoreInstanceState(inState);

        attachPath = inState.getString("attFilePath");
        driveUri = inState.getParcelable("driveURL");
    }

    /**
     * Reloads the list on every resume so counts and rows match the database, then restores the
     * compose controls for any pending attachment.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (AppSession.exitRequested) {
            finish();
        } else {
            final EditText myMsg = (EditText) findViewById(R.id.msg_thr_new);
            // Clearing before loadMessages keeps the reload from duplicating the rows loaded in
            // onCreate.
            items.clear();
            threadList.invalidate();

            loadMessages();
            myMsg.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            myMsg.setMovementMethod(new ScrollingMovementMethod());

            threadType = account.getSchoolType(sid);

            // Only writable type 30 groups get their buttons reset; with no pending attachment the
            // camera or send default matches onCreate.
            if (readOnly == false && threadType == 30) {
                if (attachPath == null && driveUri == null) {
                    if (hasCamera && numCameras != 0) {
                        sendButton.setVisibility(View.GONE);

                        camButton.setVisibility(View.VISIBLE);
                    } else {
                        camButton.setVisibility(View.GONE);

                        sendButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    // For a pending Drive document the label is rebuilt from getFileInfo; for a
                    // local file the field text is not set here.
                    if (driveUri != null)
                        myMsg.setText("Attached " + account.getFileInfo(context, driveUri).label);

                    myMsg.setInputType(0);
                    myMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.abc_text_size_small_material));
                    myMsg.setTextColor(Color.BLUE);
                    sendButton.setVisibility(View.VISIBLE);
                    camButton.setVisibility(View.GONE);

                    attButton.setVisibility(View.GONE);
                }
            }
            adapter.notifyDataSetChanged();

        }
    }

    /**
     * Saves the pending attachment so a picked file survives recreation between picking and
     * sending.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("attFilePath", attachPath);
        outState.putParcelable("driveURL", driveUri);
        super.onSaveInstanceState(outState);

    }


}
