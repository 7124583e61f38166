/*
 * Shows the replies to one parent message, lets the user post text, photo and file replies, and
 * keeps the list in step with the local DataStore. onCreate builds the list view and adapter, then
 * loadInitialMessages reads the parent and its first page of ten replies; onResume clears and
 * rebuilds that same list each time the screen comes back. Scrolling to row 2 pages further
 * replies in through loadMoreMessages, while two broadcast receivers append replies that arrive
 * while the screen is open. Sending stores a MessageRecord, bumps the parent's reply count and
 * broadcasts the new id; a picked attachment waits in attachFilePath or driveUri, which survive
 * recreation through the saved instance state.
 */
package com.calnodex.classconnect;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import android.app.AlertDialog;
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
import android.os.Build;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Screen listing the replies to one parent message. Each SyncState keeps its message id in the
 * title, which every handler uses to reload the record; the title "ads" marks the ad row instead.
 * A reply points to its parent through its sender field.
 */
public class CC_Msg_Response extends AppCompatActivity {

    /**
     * Set to this activity in onCreate before the adapter is built, and handed to the adapter as
     * its owner.
     */
    public CC_Msg_Response instance = null;
    /**
     * Backing list of the adapter, in display order. Loaders, receivers, send and delete all
     * change this one list, so each change must be followed by notifyDataSetChanged before the
     * list view shows it. Pages fetched later go above the rows already shown, and live replies go
     * below them.
     */
    public ArrayList<SyncState> responseItems = new ArrayList<>();
    ListView listView;
    public Context appContext;
    MessageResponseAdapter adapter;
    DataStore messageDb;
    TextView threadTitleView;
    CharSequence threadTitle;
    /**
     * True while a page load runs. The scroll listener sets it and loadMoreMessages clears it on
     * every path, so scroll callbacks cannot start a second load on top of a running one.
     */
    boolean loadingMore = false;
    /**
     * hasCamera and cameraCount together decide whether the idle composer offers the camera button
     * or the send button; the camera button appears only when the feature exists and at least one
     * camera is counted.
     */
    boolean hasCamera = false;
    int cameraCount = 0;
    ImageButton camButton;
    ImageButton sendButton;
    ImageButton attachButton;
    /**
     * Set when row 2 starts a load and cleared once the first visible row moves off 2, so resting
     * on row 2 fires one load instead of one per onScroll callback.
     */
    boolean scrollLoadPending = false;
    /**
     * Becomes true from parent flag bit 0x400, from group flag bit 0x4000, from a user type other
     * than 20 or 30, or after a send marks the parent; while true the composer views are hidden.
     */
    boolean readOnly = false;
    /**
     * Read from the launching intent extras pmsg_id, sid and gid on every loadInitialMessages
     * call; groupId also filters both broadcast receivers.
     */
    String parentMsgId, schoolId, groupId;
    /**
     * Copied from the parent's own flag. The camera and send handlers fill ownership fields for 0
     * and 1 only; any other value leaves them empty.
     */
    int responseType = 0;
    /**
     * ownerUidA and ownerUidB start as the parent's altKey and bodyType, and ownerUid as its
     * category; loadInitialMessages then swaps in ownerUid for whichever slot equals the current
     * user.
     */
    String ownerUidA = "";
    String ownerUidB = "";
    String ownerUid = "";
    MessageRecord currentMessage;
    String currentUid = "";
    AppSession appUtils;
    /**
     * Holds the preview field of the last record turned into a row; each new row takes it as its
     * image URL right after it is set.
     */
    String lastSenderId = "";
    /**
     * Request code passed to startActivityForResult by the attach button and matched in
     * onActivityResult.
     */
    int attachRequestCode = 1366;
    /**
     * Local path of a picked file waiting to be sent, or null. It is written to the saved state
     * and read back in onCreate and onRestoreInstanceState, so a pending attachment survives
     * recreation.
     */
    private String attachFilePath=null;
    /**
     * Drive document waiting to be sent, or null; the send handler tries it before attachFilePath.
     */
    private Uri driveUri = null;

    /**
     * Appends a photo reply announced by broadcast. A row is added only when the group id matches
     * this screen, the record is already in the DataStore and its sender equals parentMsgId.
     * Unlike responseReceiver, the subtitle is the record's attachmentName as stored, with no
     * decryption.
     */
    private BroadcastReceiver cameraReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msgId = intent.getStringExtra("cc_msgid");
            String sId = intent.getStringExtra("cc_sid");
            String gId = intent.getStringExtra("cc_gid");
            if (groupId.equals(gId)) {
                MessageRecord msg = messageDb.getMessage(msgId);
                if (msg != null) {
                    if (parentMsgId.equals(msg.getSender())) {
                        long millisec = msg.getTimestamp();
                        Date msgDate = new Date(millisec);
                        // Formats the timestamp as two-digit day, month and year, then 24-hour
                        // time, in the device's default time zone; every row builder here uses the
                        // same pattern.
                        String myDate = new SimpleDateFormat("dd/MM/yy HH:mm").format(msgDate);
                        lastSenderId = msg.preview;
                        SyncState responseItem = new SyncState();
                        responseItem.setTitle(msgId);
                        responseItem.setSubtitle(msg.attachmentName);
                        responseItem.setSummary(myDate);
                        responseItem.setImageUrl(lastSenderId);
                        responseItems.add(responseItem);
                        // Runs after the add so the adapter is told of the new row and the list
                        // jumps to it.
                        scrollToBottom();
                    }
                } else
                    LogConfig.logWarn(LogConfig.Module.MOD_MSG_RESP, "CC_Msg_Response", "For some reason, image msg is still not in DB");
            }
        }
    };

    /**
     * Appends a text reply announced by broadcast, with the same group, existence and parent
     * checks as cameraReceiver. The body is the update prompt when the record's size is above 1 or
     * its encrypted text is empty; otherwise it is decrypted with the message id as first
     * argument, the same id the send handler encrypts under.
     */
    private BroadcastReceiver responseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msgId = intent.getStringExtra("bmsgid");
            String ruId = intent.getStringExtra("bruid");
            String gId = intent.getStringExtra("bgid");
            if (groupId.equals(gId)) {
                MessageRecord msg = messageDb.getMessage(msgId);
                if (msg != null) {
                    if (parentMsgId.equals(msg.getSender())) {
                        long millisec = msg.getTimestamp();
                        Date msgDate = new Date(millisec);
                        String myDate = new SimpleDateFormat("dd/MM/yy HH:mm").format(msgDate);
                        SyncState responseItem = new SyncState();
                        responseItem.setTitle(msgId);
                        String bodyText;
                        lastSenderId = msg.preview;
                        if (msg.getSize() > 1) {
                            bodyText = "This message was generated using a newer version of the app. Please update your app to the latest version to be able to read this message";
                        } else {
                            String encryptedText = msg.attachmentName;
                            if (encryptedText == null || encryptedText.trim().isEmpty())
                                bodyText = "This message was generated using a newer version of the app. Please update your app to the latest version to be able to read this message";
                            else {
                                try {
                                    bodyText = AppSession.decryptString(msgId, msg.attachmentName);
                                }
                                catch (Exception e) {
                                    LogConfig.logError(LogConfig.Module.MOD_MSG_RESP, "CC_Msg_Response", "Decrypt Exception");
                                    // On a decrypt failure the receiver returns without a row, so
                                    // this reply appears only after the next full reload; the
                                    // paging loaders show the update prompt instead.
                                    return;
                                }
                            }
                        }
                        responseItem.setSubtitle(bodyText);
                        responseItem.setSummary(myDate);
                        responseItem.setImageUrl(lastSenderId);
                        responseItems.add(responseItem);
                        scrollToBottom();
                    }
                } else
                    LogConfig.logWarn(LogConfig.Module.MOD_MSG_RESP, "CC_Msg_Response", "For some reason, msg is still not in DB");
            }
        }
    };

    /**
     * Asks for confirmation, then marks the chosen reply recalled and stores a separate recall
     * notice that carries the recalled id, encrypted, as its body.
     */
    private void confirmRecall(final SyncState gii) {
        new AlertDialog.Builder(this)
                .setMessage("Are you sure you want to recall the message?")
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Sets flag 2048 on the shown reply before the notice is built;
                                // onCreateContextMenu masks this bit (0x800) to stop offering
                                // Recall for the same reply again.
                                messageDb.setMessageFlag(gii.getTitle(), 2048);
                                adapter.notifyDataSetChanged();
                                // Reloads the record and reuses that object as the notice: the old
                                // id is encrypted under a fresh id built from the user key and a
                                // timestamp, then id, sender, flags, time, file name and both
                                // counters are overwritten and the object is saved as a new
                                // message.
                                MessageRecord m = messageDb.getMessage(gii.getTitle());
                                String userKey = appUtils.getUserKey();
                                String msgId = appUtils.appendTimestamp(userKey);
                                String recalledId, cagId;
                                recalledId = m.getMessageId();
                                try {
                                    cagId = AppSession.encryptString(msgId, recalledId);
                                }
                                catch (Exception e) {
                                    LogConfig.logError(LogConfig.Module.MOD_MSG_INDV_RESP, "CC_Indv_Msg_Response", "Encrypt Exception");
                                    return;
                                }
                                m.setAttachmentName(cagId);
                                m.setMessageId(msgId);
                                m.setSender("");
                                m.setFlags(4112);
                                m.timestamp = appUtils.now();
                                m.setFileName("");
                                m.bodyKind = 0;
                                m.status = 0;
                                messageDb.addMessage(m);
                                // This broadcast takes the record's key and category as school
                                // and group id, not this screen's schoolId and groupId.
                                broadcastResponse(msgId, m.key, m.category);
                            }
                        })
                .setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Do nothing
                            }
                        }).show();
    }

    /**
     * Asks for confirmation, then removes the reply's attachment file, lowers the parent's
     * counters, deletes the record and drops its row. position is the row index captured when the
     * menu opened, so the list must not change between menu and confirmation.
     */
    private void confirmDelete(final MessageRecord msg, final SyncState gii, final int position) {
        new AlertDialog.Builder(this)
                .setMessage("Are you sure you want to delete the message?")
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Image attachments are removed through deleteImage; other files
                                // by their built path. Any error here is only logged and the
                                // record is still deleted.
                                String fName = msg.getFileName();
                                if (fName != null && !fName.isEmpty()) {
                                    try {
                                        boolean isImg = AppSession.isImageFile(fName);
                                        if (isImg)
                                            appUtils.deleteImage(fName);
                                        else {
                                            String fullName = AppSession.buildAttachmentPath(AppSession.isImageFile(fName), fName, null);
                                            File file = new File(fullName);
                                            if (fullName != null && file.exists())
                                                file.delete();
                                            LogConfig.logDebug(LogConfig.Module.MOD_MSG_RESP, "CC_Msg_Resp", "Deleted  " + fullName);
                                        }
                                    }
                                    catch (Exception e) {
                                        LogConfig.logError(LogConfig.Module.MOD_MSG_RESP, "CC_Msg_Resp", "Delete could not find file" + e.toString());
                                    }
                                }
                                // bodyKind holds the reply count (the send handler writes bodyKind
                                // + 1 into num_responses) and status the unread count. Example: a
                                // parent with bodyKind 5 and status 2 is written back as 4 and,
                                // for an unread reply, 1.
                                String parentId = msg.getSender();
                                MessageRecord parentMsg = messageDb.getMessage(parentId);
                                if (parentMsg != null) {
                                    int numResponses = parentMsg.bodyKind - 1;
                                    int numUnread = parentMsg.status - 1;
                                    messageDb.updateMessageInt(parentId, "num_responses", numResponses);
                                    // The unread counter is lowered only when the reply has flag
                                    // bit 1 set.
                                    if ((msg.getFlags() & 1) > 0)
                                        messageDb.updateMessageInt(parentId, "num_unread_responses", numUnread);
                                }
                                messageDb.deleteMessage(gii.getTitle());
                                responseItems.remove(position);
                                adapter.notifyDataSetChanged();
                            }
                        })
                .setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Do nothing
                            }
                        }).show();
    }

    /**
     * Asks for the copied file gFn of message gMsgId under school gSid to be uploaded; setPackage
     * keeps the broadcast inside this app.
     */
    private void broadcastFileUpload(String gSid, String gMsgId, String gFn) {
        Intent intent = new Intent();
        intent.setAction("CC_FileUploadToConnection");
        intent.setPackage(getPackageName());
        intent.putExtra("cc_sid", gSid);
        intent.putExtra("cc_mid", gMsgId);
        intent.putExtra("cc_fn", gFn);
        sendBroadcast(intent);
    }

    /**
     * Announces a stored message id with its school and group ids; both callers send it only after
     * addMessage has saved the record.
     */
    private void broadcastResponse(String msgId, String sId, String gId) {
        Intent intent = new Intent();
        intent.setAction("CC_ToConnection");
        intent.setPackage(getPackageName());
        intent.putExtra("cc_msgid", msgId);
        intent.putExtra("cc_sid", sId);
        intent.putExtra("cc_gid", gId);
        sendBroadcast(intent);
    }

    /**
     * From Android 13 the receivers are registered as not exported, so only broadcasts from this
     * app reach them; older versions take no export flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Fetches up to ten more replies starting at offset and puts them above the current rows. The
     * page is reversed: details [a, b, c] go in as c at 0, b at 1, a at 2, so the rows already
     * shown all move down by the page size.
     */
    private void loadMoreMessages(final int offset) {
        String uid = appUtils.getUserKey();
        // Skips the fetch while the user key is null, "0" or "CCTMPUID00", the same test
        // loadInitialMessages uses.
        if (uid != null && !uid.equals("0") && !uid.equals("CCTMPUID00")) {
            currentMessage = messageDb.getMessage(parentMsgId);
            ArrayList<MessageRecord> details = messageDb.getRepliesForMessage(parentMsgId, 10, offset);
            if (details != null) {
                String bodyText;
                LogConfig.logDebug(LogConfig.Module.MOD_MSG_RESP, "CC_Msg_Response", "additems: UID is " + uid + " and num msgs is " + details.size());
                for (int i = 0; i < details.size(); i++) {
                    int index = (details.size() - (i + 1));
                    String encryptedText = details.get(index).getAttachmentName();
                    String msgId = details.get(index).getMessageId();
                    long millisec = details.get(index).getTimestamp();
                    Date msgDate = new Date(millisec);
                    String myDate = new SimpleDateFormat("dd/MM/yy HH:mm").format(msgDate);
                    SyncState responseItem = new SyncState();
                    lastSenderId = details.get(index).preview;
                    if (details.get(index).getSize() > 1)
                        bodyText = "This message was generated using a newer version of the app. Please update your app to the latest version to be able to read this message";
                    else {
                        if (encryptedText == null || encryptedText.trim().isEmpty())
                            bodyText = "This message was generated using a newer version of the app. Please update your app to the latest version to be able to read this message";
                        else {
                            try {
                                bodyText = AppSession.decryptString(msgId, encryptedText);
                            }
                            catch (Exception e) {
                                LogConfig.logError(LogConfig.Module.MOD_MSG_RESP, "CC_Msg_Response", "Decrypt Exception");
                                // A reply that fails to decrypt still gets a row, showing the
                                // update prompt, and the loop goes on.
                                bodyText = "This message was generated using a newer version of the app. Please update your app to the latest version to be able to read this message";
                            }
                        }
                    }
                    responseItem.setSubtitle(bodyText);
                    responseItem.setTitle(msgId);
                    responseItem.setSummary(myDate);
                    responseItem.setImageUrl(lastSenderId);
                    responseItems.add(i, responseItem);    // Try and add to the beginning each time
                }
                // Keeps the view where the user was: the load fires at row 2, so after ten rows
                // are inserted above it, that row sits at 12, which is details.size() + 2.
                final int fpos = details.size() + 2;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                        listView.setSelection(fpos);
                    }
                });
            }
        }
        // Cleared on every path, including a skipped fetch, so the scroll listener can start the
        // next load.
        loadingMore = false;
    }

    /**
     * Refreshes the adapter and selects the last row; runOnUiThread runs the block at once when
     * already on the UI thread and posts it otherwise. With 7 rows, row 6 is selected.
     */
    private void scrollToBottom() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                listView.setSelection(adapter.getCount() - 1);
            }
        });
    }

    /**
     * Opens a reply's attachment in an external viewer through a content URI with read permission
     * granted. It does nothing when the record has no file name or the file is missing, and shows
     * a toast when no viewer exists or an IOException is thrown.
     */
    public void openAttachment(final String msgId) {
        MessageRecord msg = messageDb.getMessage(msgId);
        String gName = msg.getFileName();
        if (gName == null || gName.isEmpty())
            return;
        try {
            boolean isImg = AppSession.isImageFile(gName);
            String fullName = AppSession.buildAttachmentPath(isImg, gName, null);
            File file = new File(fullName);
            if (file.exists()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(AppSession.contentUri(getApplicationContext(), file), AppSession.getMimeType(file.getAbsolutePath()));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivity(intent);
                }
                catch (android.content.ActivityNotFoundException e) {
                    Toast.makeText(appContext, "Can't open Document. Viewer not available", Toast.LENGTH_SHORT).show();
                    LogConfig.logError(LogConfig.Module.MOD_MSG_RESP, "CC_Msg_Resp", "File Viewer Exception" + e.toString());
                }
            }
        }
        catch (IOException e) {
            Toast.makeText(appContext, " Cannot open the file", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a row for one stored message and appends it at the bottom, then hides the composer if
     * the screen has become read only. An empty body shows as empty text here, while the loaders
     * show the update prompt.
     */
    public void addMessageToDisplay(String msgId, int addLoc) {
        String bodyText;
        MessageRecord msg = messageDb.getMessage(msgId);
        if (msg != null) {
            long millisec = msg.getTimestamp();
            Date msgDate = new Date(millisec);
            String myDate = new SimpleDateFormat("dd/MM/yy HH:mm").format(msgDate);
            SyncState responseItem = new SyncState();
            responseItem.setTitle(msgId);
            lastSenderId = msg.preview;
            String encryptedText = msg.attachmentName;
            if (encryptedText == null || encryptedText.trim().isEmpty())
                bodyText = "";
            else {
                try {
                    bodyText = AppSession.decryptString(msgId, msg.attachmentName);
                }
                catch (Exception e) {
                    LogConfig.logError(LogConfig.Module.MOD_MSG_RESP, "CC_Msg_Response", "Decrypt Exception");
                    // A decrypt failure returns before the read-only check as well, so the
                    // composer stays as it was.
                    return;
                }
            }
            responseItem.setSubtitle(bodyText);
            responseItem.setSummary(myDate);
            responseItem.setImageUrl(lastSenderId);
            responseItems.add(responseItem);
            scrollToBottom();
        } else
            LogConfig.logWarn(LogConfig.Module.MOD_MSG_RESP, "CC_Msg_Response", "updateDisplay, For some reason, message is still not in DB");
        // The send handler may have set readOnly just before calling this, so the composer is
        // hidden right after the sent reply is shown.
        if (readOnly) {
            final EditText editText = (EditText) findViewById(R.id.msg_resp_new);
            camButton = (ImageButton) findViewById(R.id.msg_resp_cam_button);
            sendButton = (ImageButton) findViewById(R.id.msg_resp_send_button);
            attachButton = (ImageButton) findViewById(R.id.msg_resp_att_button);
            editText.setVisibility(View.GONE);
            camButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            attachButton.setVisibility(View.GONE);
        }
    }

    /**
     * Handles a tap on a row. The ad row opens its URL in a browser, or else its link file, or
     * does nothing when both are empty. A reply row opens its attachment only when the row's sync
     * state is 1 or it is marked completed.
     */
    public void openItem(int position) {
        SyncState gii = responseItems.get(position);
        String msgId = gii.getTitle();
        if (msgId.equals("ads")) {
            // The ad is looked up by the row's count value, not by its title.
            AdItem ai = messageDb.getAd(gii.getCount());
            String openURL = ai.getOpenUrl();
            String linkFile = ai.getLinkFile();
            if (openURL.equals("")) {
                if (!linkFile.equals(""))
                    appUtils.openAttachment(getApplicationContext(), linkFile);
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(openURL)));
            }
            return;
        }
        MessageRecord msg = messageDb.getMessage(msgId);
        String gName = msg.getFileName();
        if (gName == null || gName.isEmpty())
            return;
        // Rows whose file is still in transfer, with sync state other than 1 and not completed,
        // are ignored.
        if (gii.getSyncState() != 1 && !gii.isCompleted())
            return;
        try {
            boolean isImg = AppSession.isImageFile(gName);
            String fullName = AppSession.buildAttachmentPath(isImg, gName, null);
            File file = new File(fullName);
            if (file.exists()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(AppSession.contentUri(getApplicationContext(), file), AppSession.getMimeType(file.getAbsolutePath()));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivity(intent);
                }
                catch (android.content.ActivityNotFoundException e) {
                    Toast.makeText(appContext, "Can't open Document. Viewer not available", Toast.LENGTH_SHORT).show();
                    LogConfig.logError(LogConfig.Module.MOD_MSG_RESP, "CC_Msg_Resp", "File Viewer Exception" + e.toString());
                }
            }
        }
        catch (IOException e) {
            Toast.makeText(appContext, " Cannot open the file", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds the screen state from the parent message and appends the first ten replies, plus an
     * ad row when allowed. It uses listView, so onCreate must assign it first; onResume calls this
     * again after clearing the list.
     */
    public void loadInitialMessages() {
//Determine whether read-only via parent msg and set appropriately
        Intent intent = getIntent();
        parentMsgId = intent.getStringExtra("pmsg_id");
        schoolId = intent.getStringExtra("sid");
        groupId = intent.getStringExtra("gid");
        String bodyText;
        appContext = this.getApplicationContext();
        appUtils = AppSession.getInstance();
        // The session and DataStore handles are set up on every call, before the user key is read.
        appUtils.initData(this);
        appUtils.flushPending();
        messageDb = DataStore.getInstance(appContext);
        String uid = appUtils.getUserKey();

        // With no usable user key the list stays empty, readOnly keeps its earlier value and
        // threadTitle is not updated.
        if (uid == null || uid.equals("0") || uid.equals("CCTMPUID00")) {
            LogConfig.logWarn(LogConfig.Module.MOD_MSG_RESP, "CC_Msg_Response", "UID is not yet initialized and is 0");
            return;
        } else {
            currentMessage = messageDb.getMessage(parentMsgId);
            // Flag bit 0x400 on the parent makes the whole screen read only.
            if ((currentMessage.getFlags() & 0x400) > 0)
                readOnly = true;
            responseType = currentMessage.getOwnFlag();
            ownerUidA = currentMessage.altKey;
            ownerUidB = currentMessage.bodyType;
            ownerUid = currentMessage.category;
            currentUid = uid;
            // Whichever owner slot equals the current user is replaced by the parent's sender.
            // The camera and send handlers use these adjusted ids only when responseType is 1.
            if (currentUid.equals(ownerUidA))
                ownerUidA = ownerUid;
            else if (currentUid.equals(ownerUidB))
                ownerUidB = ownerUid;

            // A parent with size above 1 or an empty body gets a blank thread title instead of the
            // update prompt.
            if (currentMessage.getSize() > 1)
                bodyText = "";
            else {
                String encryptedText = currentMessage.getAttachmentName();
                if (encryptedText == null || encryptedText.trim().isEmpty())
                    bodyText = "";
                else {
                    try {
                        bodyText = AppSession.decryptString(parentMsgId, encryptedText);
                    }
                    catch (Exception e) {
                        LogConfig.logError(LogConfig.Module.MOD_MSG_RESP, "CC_Msg_Response", "Decrypt Exception");
                        // If the parent body cannot be decrypted, no replies are loaded and the
                        // list stays empty.
                        return;
                    }
                }
            }
            // Cuts long bodies for the header: a 45-character body becomes its first 30 characters
            // plus "...", 33 in all, while 30 characters or fewer stay as they are.
            int stringSize = bodyText.length();
            if (stringSize > 30) {
                threadTitle = bodyText.substring(0, 30);
                threadTitle = threadTitle + "...";
            } else
                threadTitle = bodyText;

            // First page: offset 0, at most ten replies, added in reverse order of the returned
            // list, like loadMoreMessages but at the end of the list.
            ArrayList<MessageRecord> details = messageDb.getRepliesForMessage(parentMsgId, 10, 0);
            if (details != null) {
                LogConfig.logDebug(LogConfig.Module.MOD_MSG_RESP, "CC_Msg_Response", "UID is " + uid + " and num msgs is " + details.size());
                for (int i = 0; i < details.size(); i++) {
                    int index = (details.size() - (i + 1));
                    String encryptedText = details.get(index).getAttachmentName();
                    String msgId = details.get(index).getMessageId();
                    lastSenderId = details.get(index).preview;
                    long millisec = details.get(index).getTimestamp();
                    Date msgDate = new Date(millisec);
                    String myDate = new SimpleDateFormat("dd/MM/yy HH:mm").format(msgDate);
                    SyncState responseItem = new SyncState();
                    if (details.get(index).getSize() > 1)
                        bodyText = "This message was generated using a newer version of the app. Please update your app to the latest version to be able to read this message";
                    else {
                        if (encryptedText == null || encryptedText.trim().isEmpty())
                            bodyText = "This message was generated using a newer version of the app. Please update your app to the latest version to be able to read this message";
                        else {
                            try {
                                bodyText = AppSession.decryptString(msgId, encryptedText);
                            }
                            catch (Exception e) {
                                LogConfig.logError(LogConfig.Module.MOD_MSG_RESP, "CC_Msg_Response", "Decrypt Exception");
                                // A reply that cannot be decrypted shows the update prompt; the
                                // load goes on.
                                bodyText = "This message was generated using a newer version of the app. Please update your app to the latest version to be able to read this message";
                            }
                        }
                    }
                    responseItem.setSubtitle(bodyText);
                    responseItem.setTitle(msgId);
                    responseItem.setSummary(myDate);
                    responseItem.setImageUrl(lastSenderId);
                    responseItems.add(responseItem);
                }
                // The ad row is added only when school flag bit 0x100 is clear and the school has
                // ads. It carries the title "ads" and no body.
                if (((messageDb.getSchool(schoolId).getFlags() & 0x100) == 0) && !messageDb.hasNoAdsForSchool(schoolId)) {
                    SyncState responseItem = new SyncState();
                    responseItem.setTitle("ads");
                    responseItem.setSummary("");
                    responseItems.add(responseItem);
                    // Positions the view near the end: with ten replies and the ad row, row 8 is
                    // selected; with ten replies and no ad, row 9, the last reply.
                    listView.setSelection(details.size() - 2);
                } else
                    listView.setSelection(details.size() - 1);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        // Handles only the document picker's result; other request codes and cancelled picks are
        // ignored.
        if (requestCode == attachRequestCode && resultCode == RESULT_OK) {
            if (returnedIntent != null) {
                Uri uriReceived;
                uriReceived = returnedIntent.getData();
                if (uriReceived != null) {
                    try {
                        final EditText editText = (EditText) findViewById(R.id.msg_resp_new);
                        // For a Drive document the name and size come from getFileInfo; a count
                        // below 1 is rejected as empty.
                        if (appUtils.isGoogleDriveDocument(uriReceived)) {
                            driveUri = uriReceived;
                            CountLabel dfi = appUtils.getFileInfo(appContext, driveUri);
                            if (dfi != null) {
                                if (dfi.count < 1) {
                                    Toast.makeText(appContext, "Not a valid file, contains zero bytes", Toast.LENGTH_SHORT).show();
                                    driveUri = null;
                                    return;
                                }
                                boolean isImg = AppSession.isImageFile(dfi.label);
                                // Only non-image files are size checked: 716900 bytes passes,
                                // 716901 is refused. Images have no limit here.
                                if (!isImg && dfi.count > 716900) {
                                    LogConfig.logDebug(LogConfig.Module.MOD_MSG_LIST, "CC_Msg_List", "Drive File Attachment size:" + dfi.count + " beyond limit");
                                    Toast.makeText(appContext, "Can't attach, size exceeds allowable limit: " + 700 + " kb", Toast.LENGTH_SHORT).show();
                                    driveUri = null;
                                    return;
                                }
                                else
                                    editText.setText("Attached " + dfi.label);
                            } else {
                                // A Drive file whose name and size cannot be read is not attached.
                                driveUri = null;
                                return;
                            }
                        }
                        else {
                            // File.length returns 0 for a path that cannot be read, so such a pick
                            // fails the zero-byte check below.
                            attachFilePath = AppSession.getPathFromUri(appContext, uriReceived);
                            long fsize = new File(attachFilePath).length();    // In bytes
                            // Keeps the last path segment as the display name, so
                            // "/a/b/report.pdf" becomes "report.pdf".
                            String justFn = attachFilePath.substring((attachFilePath.lastIndexOf("/")) + 1);
                            if (fsize < 1) {
                                Toast.makeText(appContext, "Not a valid file, contains zero bytes", Toast.LENGTH_SHORT).show();
                                attachFilePath = null;
                                return;
                            }
                            if (!AppSession.isImageFile(justFn)) {
                                if (fsize > 716900L) {
                                    LogConfig.logDebug(LogConfig.Module.MOD_MSG_LIST, "CC_Msg_List", "Attachment size:" + fsize + " beyond limit");
                                    Toast.makeText(appContext, "Can't attach, size exceeds allowable limit: " + 700 + " kb", Toast.LENGTH_SHORT).show();
                                    attachFilePath = null;
                                    return;
                                }
                            }
                            LogConfig.logDebug(LogConfig.Module.MOD_MSG_RESP, "CC_Msg_Response", "FILE ATTACH FUNCTON Uri: " + attachFilePath);
                            editText.setText("Attached " + justFn);
                        }
                        // Turns the input field into a blue label: TYPE_NULL stops typing, and
                        // only the send button remains, so the attachment is sent or nothing is.
                        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.abc_text_size_small_material));
                        editText.setTextColor(Color.BLUE);
                        editText.setInputType(InputType.TYPE_NULL);
                        attachButton.setVisibility(View.GONE);
                        camButton.setVisibility(View.GONE);
                        sendButton.setVisibility(View.VISIBLE);
                    }
                    catch (Exception e) {
                        // Any failure in reading the pick is logged and the composer is left as it
                        // was.
                        LogConfig.logError(LogConfig.Module.MOD_TCH_MSG_LIST, "CC_Tch_Msg_List", "Exception in File Attachment" + e.toString());
                    }
                }
            }
        }
    }

    /**
     * Runs the action picked from a row's context menu. The title is compared with the same
     * literals added in onCreateContextMenu, and the menu info's position indexes responseItems.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getTitle() == "View Image") {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int position = info.position;
            SyncState gii = responseItems.get(position);
            String msgId = gii.getTitle();
            MessageRecord msg = messageDb.getMessage(msgId);
            String gName = msg.getFileName();
            String fullName;
            // The image path is built from the public Pictures folder plus the file name, not
            // through buildAttachmentPath.
            fullName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + gName;
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(AppSession.contentUri(getApplicationContext(), new File(fullName)), "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } else if (item.getTitle() == "Open Document") {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int position = info.position;
            SyncState gii = responseItems.get(position);
            String msgId = gii.getTitle();
            MessageRecord msg = messageDb.getMessage(msgId);
            boolean isImg = false;
            try {
                // Open Document always builds the non-image attachment path.
                String fullName = AppSession.buildAttachmentPath(isImg, msg.getFileName(), null);
                File file = new File(fullName);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(AppSession.contentUri(getApplicationContext(), file), AppSession.getMimeType(file.getAbsolutePath()));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivity(intent);
                }
                catch (android.content.ActivityNotFoundException e) {
                    Toast.makeText(appContext, "Can't open Document. Viewer not available", Toast.LENGTH_SHORT).show();
                    LogConfig.logError(LogConfig.Module.MOD_MSG_RESP, "CC_Msg_Resp", "File Viewer Exception" + e.toString());
                }
            }
            catch (IOException e) {
                Toast.makeText(appContext, " Cannot open the file", Toast.LENGTH_SHORT).show();
            }
        } else if (item.getTitle() == "Delete Message") {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int position = info.position;
            SyncState gii = responseItems.get(position);
            String msgId = gii.getTitle();
            MessageRecord msg = messageDb.getMessage(msgId);
            confirmDelete(msg, gii, position);
        } else if (item.getTitle() == "Recall Message") {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int position = info.position;
            SyncState gii = responseItems.get(position);
            confirmRecall(gii);
        } else {
            // Unmatched items return false so other handlers can take them.
            return false;
        }
        return true;
    }

    /**
     * Sets up the screen in a fixed order: layout, pending attachment from saved state, action
     * bar, receivers, list and adapter, the initial load, which needs listView, and then the
     * thread header, which needs threadTitle from that load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cc__msg__response);
        if (savedInstanceState != null) {
            attachFilePath = savedInstanceState.getString("attFilePath");
            driveUri = savedInstanceState.getParcelable("driveURL");
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        setTitle("  Responses");
        ActionBar actionBar = getSupportActionBar();
        actionBar.setLogo(R.drawable.logo_gim_ab);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        // Must be set before the adapter is constructed with it.
        instance = this;
        if (responseReceiver != null) {
            IntentFilter intentFilter = new IntentFilter("CC_RespToActivity");
            registerAppReceiver(responseReceiver, intentFilter);
        }
        if (cameraReceiver != null) {
            IntentFilter intentFilter = new IntentFilter("CC_FromPictureToActivity");
            registerAppReceiver(cameraReceiver, intentFilter);
        }
        Resources res = getResources();
        listView = (ListView) findViewById(R.id.msg_resp_list);
        adapter = new MessageResponseAdapter(instance, responseItems, res);
        listView.setAdapter(adapter);
        loadInitialMessages();
        threadTitleView = (TextView) findViewById(R.id.msg_thr);
        threadTitleView.setText(threadTitle);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads more replies when the first visible row is 2 and the list is not empty;
                // scrollLoadPending and loadingMore both have to allow it.
                if (scrollLoadPending && firstVisibleItem != 2)
                    scrollLoadPending = false;
                if ((firstVisibleItem == 2) && totalItemCount != 0) {
                    if (!scrollLoadPending) {
                        scrollLoadPending = true;
                        if (!loadingMore) {
                            loadingMore = true;
                            // The offset is the row count less the ad row, which is no stored
                            // reply, so the next page starts after every reply already listed.
                            int offset = totalItemCount;
                            for (SyncState item : responseItems)
                                if ("ads".equals(item.getTitle())) offset--;
                            loadMoreMessages(offset);
                        }
                    }
                }
            }
        });
        // The composer is shown only for user types 20 and 30, when the parent is not read only
        // and group flag bit 0x4000 is clear; 16384 equals 0x4000, so the test is whether that bit
        // is set.
        int userType = messageDb.getSchool(schoolId).getUserType();
        GroupRecord gRec = messageDb.getGroup(groupId);
        if (readOnly || ((gRec.getFlags() & 0x4000) == 16384) || ((userType != 30) && (userType != 20))) {
            // Adding this is a waste of time in case this group is read only
            readOnly = true;
            final EditText editText = (EditText) findViewById(R.id.msg_resp_new);
            camButton = (ImageButton) findViewById(R.id.msg_resp_cam_button);
            sendButton = (ImageButton) findViewById(R.id.msg_resp_send_button);
            attachButton = (ImageButton) findViewById(R.id.msg_resp_att_button);
            editText.setVisibility(View.GONE);
            camButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            attachButton.setVisibility(View.GONE);
        } else {
            final EditText editText = (EditText) findViewById(R.id.msg_resp_new);
            camButton = (ImageButton) findViewById(R.id.msg_resp_cam_button);
            sendButton = (ImageButton) findViewById(R.id.msg_resp_send_button);
            attachButton = (ImageButton) findViewById(R.id.msg_resp_att_button);
            // Touching the field switches to the send button and hides camera and attach;
            // returning false lets the EditText handle the touch as usual.
            editText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    camButton.setVisibility(View.GONE);
                    sendButton.setVisibility(View.VISIBLE);
                    attachButton.setVisibility(View.GONE);
                    return false;
                }
            });
            // Counts cameras and checks the camera feature; the idle composer shows the camera
            // button only when both allow it.
            cameraCount = Camera.getNumberOfCameras();
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
                hasCamera = true;
            LogConfig.logDebug(LogConfig.Module.MOD_MSG_RESP, "CC_Msg_Response", "Hascam is " + hasCamera + " and numcams is " + cameraCount);
            if (!hasCamera || cameraCount == 0) {
                camButton.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
            } else {
                sendButton.setVisibility(View.GONE);
                camButton.setVisibility(View.VISIBLE);
            }
            attachButton.setVisibility(View.VISIBLE);
            ImageButton attachButton = (ImageButton) findViewById(R.id.msg_resp_att_button);
            attachButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the system document picker for any openable file; the result comes
                    // back in onActivityResult with attachRequestCode.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    startActivityForResult(intent, attachRequestCode);
                }
            });
            ImageButton cameraButton = (ImageButton) findViewById(R.id.msg_resp_cam_button);
            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts CC_Picture with the parent's ids and flag 24, the same flags a text
                    // reply gets. Type 0 passes the parent's altKey and bodyType; type 1 passes
                    // its category with the adjusted owner ids.
                    Intent intent = new Intent(getBaseContext(), CC_Picture.class);
                    intent.putExtra("mygid", groupId);
                    intent.putExtra("sid", schoolId);
                    intent.putExtra("pmsgid", currentMessage.getMessageId());
                    intent.putExtra("r_uid", currentMessage.group);
                    intent.putExtra("msgflag", 24);
                    if (responseType == 0) {
                        intent.putExtra("gid", currentMessage.altKey);
                        intent.putExtra("r_gid", currentMessage.altKey);
                        intent.putExtra("m_gid", currentMessage.bodyType);
                        intent.putExtra("mtype", 0);
                    } else if (responseType == 1) {
                        intent.putExtra("gid", currentMessage.category);
                        intent.putExtra("r_gid", ownerUidA);
                        intent.putExtra("m_gid", ownerUidB);
                        intent.putExtra("mtype", 1);
                    }
                    startActivity(intent);
                }
            });
            ImageButton send = (ImageButton) findViewById(R.id.msg_resp_send_button);
            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds and stores one reply from the pending Drive document, the pending
                    // local file or the typed text, in that order, then resets the composer, bumps
                    // the parent's reply count, broadcasts and shows the reply.
                    final EditText editText = (EditText) findViewById(R.id.msg_resp_new);
                    String msgResp = editText.getText().toString();
                    if (msgResp == null || msgResp.trim().isEmpty())
                        return;
                    String userKey = appUtils.getUserKey();
                    String msgId = appUtils.appendTimestamp(userKey);
                    String parentId = currentMessage.getMessageId();
                    String cagId, sgroup = currentMessage.group;
                    String fname = "";
                    String ownerUidAloc = "", ownerUidBloc = "", ownUid = "";
                    // Ownership for the new record: type 0 takes the parent's altKey as owner,
                    // type 1 takes its category, with the owner ids adjusted in
                    // loadInitialMessages.
                    if (responseType == 0) {
                        ownerUidAloc = currentMessage.altKey;
                        ownerUidBloc = currentMessage.bodyType;
                        ownUid = ownerUidAloc;
                    } else if (responseType == 1) {
                        ownUid = currentMessage.category;
                        ownerUidAloc = ownerUidA;
                        ownerUidBloc = ownerUidB;
                    }
                    // When the parent has own flag 0, both owner ids empty or null and a group
                    // set, flag bit 0x400 is written to the parent and readOnly is set, so
                    // addMessageToDisplay hides the composer after this send.
                    if ((currentMessage.getOwnFlag() == 0) && ((ownerUidAloc == "") || ownerUidAloc == null) && ((ownerUidBloc == "") || ownerUidBloc == null) && (sgroup != "") && (sgroup != null)) {
                        int flags = currentMessage.getFlags();
                        flags = flags | 0x400;
                        messageDb.updateMessageInt(currentMessage.getMessageId(), "msg_flag", flags);
                        readOnly = true;
                    }
                    MessageRecord m = null;
                    long fSize;
                    // One timestamp feeds both the record and the attachment file name id, so the
                    // stored file and the message share it.
                    final long msgTimestamp = appUtils.now();
                    if (driveUri != null) { // Try and download and attach drive document
                        CountLabel dfi = appUtils.getFileInfo(appContext, driveUri);
                        boolean isImg = AppSession.isImageFile(dfi.label);
                        Toast.makeText(appContext, "Downloading file from Google Drive..this may take second(s)", Toast.LENGTH_SHORT).show();
                        try {
                            boolean retS = false;
                            int msgFlags = 600;
                            // dfi.label is replaced by the full destination path built from the
                            // name and the timestamp id.
                            dfi.label = AppSession.buildAttachmentPath(isImg, dfi.label, appUtils.shortTimestampId(msgTimestamp));
                            if (isImg) {
                                // Images are saved under the last segment of that path with flags
                                // 88; other files are copied to it with flags 600.
                                retS = appUtils.saveImageFromUri(appContext, driveUri, 90, dfi.label.substring((dfi.label.lastIndexOf("/")) + 1));
                                msgFlags = 88;
                            } else {
                                retS = appUtils.copyUriToFile(appContext, driveUri, dfi.label);
                                msgFlags = 600;
                            }
                            if (retS) {
                                broadcastFileUpload(schoolId, msgId, dfi.label);
                                String cFile = dfi.label.substring((dfi.label.lastIndexOf("/")) + 1);
                                // The record stores only the file name and an empty body; the
                                // upload broadcast goes out first with the full path.
                                m = new MessageRecord(msgId, parentId, "", cFile,
                                        userKey, ownUid, ownerUidAloc, ownerUidBloc, sgroup,
                                        schoolId, 0, 0, appUtils.getUserName(), null, msgTimestamp, 1, msgFlags, responseType);
                            } else {
                                LogConfig.logError(LogConfig.Module.MOD_MSG_RESP, "CC_Msg_Resp", "Either compress Image failed or file copy failed for attached file");
                                return;
                            }
                        }
                        catch (IOException e) {
                            Toast.makeText(appContext, "Not enough space to attach the file", Toast.LENGTH_SHORT).show();
                            // m stays null only here; then no record is stored.
                            m = null;
                        }
                    } else if (attachFilePath != null) {    // Local file copying
                        boolean retS = false;
                        int msgFlags;
                        String destFile = null;
                        msgFlags = 600;
                        try {
                            destFile = AppSession.buildAttachmentPath(AppSession.isImageFile(attachFilePath), attachFilePath, appUtils.shortTimestampId(msgTimestamp));
                            if (AppSession.isImageFile(attachFilePath)) {
                                Uri mUri = Uri.fromFile(new File(attachFilePath));
                                retS = appUtils.saveImageFromUri(appContext, mUri, 90, destFile.substring((destFile.lastIndexOf("/")) + 1));
                                msgFlags = 88;
                            }
                            else {
                                // copyFile returns the byte count copied; only a count above 0
                                // counts as success.
                                fSize = AppSession.copyFile(attachFilePath, destFile);
                                if (fSize > 0) {
                                    retS = true;
                                    msgFlags = 600;
                                }
                            }
                        }
                        catch (IOException e) {
                            Toast.makeText(appContext, "Not enough space to attach the file", Toast.LENGTH_SHORT).show();
                        }
                        if (retS) {
                            broadcastFileUpload(schoolId, msgId, destFile);
                            String cFile = destFile.substring((destFile.lastIndexOf("/")) + 1);
                            m = new MessageRecord(msgId, parentId, "", cFile,
                                    userKey, ownUid, ownerUidAloc, ownerUidBloc, sgroup,
                                    schoolId, 0, 0, appUtils.getUserName(), null, msgTimestamp, 1, msgFlags, responseType);
                        } else {
                            LogConfig.logError(LogConfig.Module.MOD_MSG_RESP, "CC_Msg_Resp", "Either compress Image failed or file copy failed for attached file");
                            // On failure the handler returns before any reset, so the pending
                            // attachment and the label stay in place.
                            return;
                        }
                    } else {
                        try {
                            // The text is encrypted with the new message id as first argument,
                            // matching the decryptString calls that read replies back.
                            cagId = AppSession.encryptString(msgId, msgResp);
                        }
                        catch (Exception e) {
                            LogConfig.logError(LogConfig.Module.MOD_MSG_RESP, "CC_Msg_Response", "Encrypt Exception");
                            return;
                        }
                        m = new MessageRecord(msgId, parentId, cagId, fname,
                                userKey, ownUid, ownerUidAloc, ownerUidBloc, sgroup,
                                schoolId, 0, 0, appUtils.getUserName(), null, msgTimestamp, 1, 24, responseType);
                    }
                    if (m != null) {
                        messageDb.addMessage(m);
                    }
                    editText.setText("");
                    if (!hasCamera || cameraCount == 0) {
                        camButton.setVisibility(View.GONE);
                        sendButton.setVisibility(View.VISIBLE);
                    } else {
                        sendButton.setVisibility(View.GONE);
                        camButton.setVisibility(View.VISIBLE);
                    }
                    attachButton.setVisibility(View.VISIBLE);
                    editText.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // This check must run before the attachment fields are cleared: a text send
                    // toggles the keyboard, while an attachment send clears both fields and
                    // restores normal text input.
                    if (attachFilePath == null && driveUri==null)
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    else {
                        attachFilePath = null;
                        driveUri = null;
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        editText.setMovementMethod(new ScrollingMovementMethod());
                    }
                    overridePendingTransition(0, 0);
                    // Reads the parent fresh from the DataStore and writes bodyKind + 1 as
                    // num_responses; confirmDelete lowers the same value.
                    final MessageRecord fm = messageDb.getMessage(parentId);
                    fm.bodyKind++;
                    messageDb.updateMessageInt(parentId, "num_responses", fm.bodyKind);
                    broadcastResponse(msgId, schoolId, groupId);
                    // The row is built from the stored record, so the display matches what the
                    // DataStore holds.
                    addMessageToDisplay(msgId, 1);
                }
            });
        }
        // Enables the long-press menu built in onCreateContextMenu for every row of the list.
        registerForContextMenu(listView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("Select The Action");
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        // The placeholder row of an empty list stands for no message and has no menu.
        if (position >= responseItems.size())
            return;
        SyncState gii = responseItems.get(position);
        String msgId = gii.getTitle();
        MessageRecord msg = messageDb.getMessage(msgId);
        // The ad row has no message record and no menu.
        if (msg == null)
            return;
        int msgFlags;
        String uCategory = msg.getFromUid();
        msgFlags = msg.getFlags();
        // Keeps only bit 0x800, so msgFlags is either 0 or 2048.
        msgFlags &= 0x800; // Flags for retract
        String gName = msg.getFileName();
        // View Image needs a file name and a sync state other than 0; Open Document needs a file
        // name and a completed row.
        if (gName != null && gii.getSyncState() != 0)
            menu.add(0, v.getId(), 0, "View Image");
        if (gName != null && gii.isCompleted())
            menu.add(0, v.getId(), 0, "Open Document");
        menu.add(0, v.getId(), 0, "Delete Message");
        // Recall is offered only for the user's own replies that are not already recalled.
        if (uCategory.equals(appUtils.getUserKey()))
            if (msgFlags != 2048)
                menu.add(0, v.getId(), 0, "Recall Message");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cc__msg__response, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both receivers were registered in onCreate, so each is unregistered here once.
        unregisterReceiver(responseReceiver);
        unregisterReceiver(cameraReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // Sets AppSession.exitRequested before finishing; onResume closes this screen whenever that
        // flag is set.
        if (id == R.id.action_exit) {
            AppSession.exitRequested = true;
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the pending attachment, as onCreate does from the same keys.
        attachFilePath = savedInstanceState.getString("attFilePath");
        driveUri = savedInstanceState.getParcelable("driveURL");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AppSession.exitRequested)
            finish();
        else {
            // The list is cleared before reloading because onCreate has already filled it once;
            // without this every resume would duplicate the rows.
            responseItems.clear();
            listView.invalidate();
            loadInitialMessages();
            final EditText editText = (EditText) findViewById(R.id.msg_resp_new);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editText.setMovementMethod(new ScrollingMovementMethod());
            if (!readOnly) {
                // With no pending attachment the idle buttons come back; with one, the field stays
                // a blue label, and for Drive the name is read again through getFileInfo.
                if (attachFilePath == null && driveUri == null) {
                    if (!hasCamera || cameraCount == 0) {
                        camButton.setVisibility(View.GONE);
                        sendButton.setVisibility(View.VISIBLE);
                    } else {
                        sendButton.setVisibility(View.GONE);
                        attachButton.setVisibility(View.VISIBLE);
                        camButton.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (driveUri != null) {
                        String fName = appUtils.getFileInfo(appContext,driveUri).label;
                        editText.setText("Attached " + fName);
                    }
                    editText.setInputType(InputType.TYPE_NULL);
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.abc_text_size_small_material));
                    editText.setTextColor(Color.BLUE);
                    sendButton.setVisibility(View.VISIBLE);
                    camButton.setVisibility(View.GONE);
                    attachButton.setVisibility(View.GONE);
                }
            }
            // Tells the adapter about the rebuilt list.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the pending attachment under the keys read back in onCreate and
        // onRestoreInstanceState.
        outState.putString("attFilePath", attachFilePath);
        outState.putParcelable("driveURL", driveUri);
        super.onSaveInstanceState(outState);
    }
}
