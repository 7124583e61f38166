/*
 * Shows the replies to one parent message in a list and lets the user answer with text, a picture
 * or a file. onCreate registers two broadcast receivers, binds displayedMessages to the adapter
 * and sets up the composer. onResume then clears the list and calls loadMessages again, which
 * reads replies from DataStore in pages of ten and decrypts each one with its own message id. Each
 * row is a ContentItem whose title is the message id, code the text, note the date and url the
 * preview. Sending stores a MessageRecord, raises the parent's response count and broadcasts
 * CC_ToConnection, and the receivers append rows as new replies arrive.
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
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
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
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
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

public class CC_Tch_Msg_Response extends AppCompatActivity {


    /**
     * Set to this activity in onCreate and passed to the ResponseListAdapter constructor.
     */
    public CC_Tch_Msg_Response instance = null;

    /**
     * Parent message record, read from the store by loadMessages and again by loadMoreMessages;
     * the camera and send handlers take the reply's routing ids from it.
     */
    MessageRecord currentMessage;
    /**
     * Id of the parent message, from the "pmsg_id" extra. A reply points at its parent through
     * getSender(), so the receivers match new messages against this id, and the delete path reads
     * the parent key from the same field.
     */
    String parentMessageId;
    String schoolId;
    String groupId;
    public Context appContext;
    /**
     * Backing list of the adapter, oldest reply first. Besides replies it can hold one row titled
     * "ads", appended by loadMessages; that row has no message record, which is why several
     * handlers test for it.
     */
    public ArrayList<ContentItem> displayedMessages = new ArrayList<>();
    /**
     * Parent message text, cut to 30 characters plus "..." when longer, and shown in
     * threadTitleView.
     */
    CharSequence threadTitle;
    /**
     * Set by the scroll listener before it calls loadMoreMessages and cleared at that method's
     * end, so only one page load runs at a time.
     */
    boolean isLoadingMore = false;         // semaphor to indicate whether loading additional items

    /**
     * Becomes true when the first visible row reaches position 2 and false once it moves away, so
     * each arrival at that position starts at most one page load.
     */
    boolean scrollTriggered = false;
    /**
     * When true, the composer (text field and its three buttons) is hidden. It is set from bit
     * 0x400 of the parent's flags, from the group and school checks in onCreate, or by the send
     * handler.
     */
    boolean inputHidden=false;
    ListView listView;
    ResponseListAdapter adapter;
    AppSession accountHelper;
    DataStore messageStore;

    ImageButton camButton;
    ImageButton attachButton;
    ImageButton sendButton;

    boolean hasCamera = false;
    int numCameras=0;
    /**
     * Own flag of the parent message. The camera and send handlers pick routing ids by it, and
     * handle only the values 0 and 1.
     */
    int userRole=0;

    TextView threadTitleView;

    /**
     * Routing ids copied from the parent by loadMessages. If the current user key equals one of
     * the two recipient ids, that id is replaced by fallbackId. recipientGroupId is checked first
     * and only one of the two is swapped.
     */
    String recipientGroupId="";
    String recipientMessageGroupId="";
    String fallbackId="";
    String currentUserId="";
    String messageSubject ="";

    /**
     * Request code for the document picker started by the attach button; onActivityResult acts
     * only on results that carry it.
     */
    int attachRequestCode = 1373;
    /**
     * Pending local attachment path. onActivityResult sets it after the size checks, instance
     * state keeps it across recreation, and a successful send clears it.
     */
    private String attachFilePath = null;
    /**
     * Pending attachment URI for which isGoogleDriveDocument returned true; the send handler
     * checks it before attachFilePath.
     */
    private Uri driveUri = null;

    /**
     * Appends a row for a picture reply announced with action CC_FromPictureToActivity. The row is
     * added only when the broadcast's group id equals groupId and the stored message's sender is
     * the parent id. Its code is the stored attachmentName used directly.
     */
    private BroadcastReceiver pictureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msgKey = intent.getStringExtra("cc_msgid");
            String sessId = intent.getStringExtra("cc_sid");
            String tableId = intent.getStringExtra("cc_gid");
            // A missing cc_gid extra gives null, and String.equals then returns false, so the
            // broadcast is ignored.
            if (groupId.equals(tableId)) {
                MessageRecord msg = messageStore.getMessage(msgKey);
                if (msg != null) {

                    // The sender field of a reply holds its parent's id, so replies to other
                    // threads of the same group are skipped.
                    if (parentMessageId.equals(msg.getSender())) {
                        long timeStamp = msg.getTimestamp();
                        Date date = new Date(timeStamp);
                        // Dates are shown as day/month/two-digit year, then 24-hour time, in the
                        // device's default time zone.
                        SimpleDateFormat simpleFormat = new SimpleDateFormat("dd/MM/yy HH:mm");
                        String formattedDate = simpleFormat.format(date);
                        messageSubject = msg.preview;
                        ContentItem item = new ContentItem();
                        item.setTitle(msgKey);
                        item.setCode(msg.attachmentName);
                        item.setNote(formattedDate);
                        item.setUrl(messageSubject);
                        displayedMessages.add(item);
                        // refreshList notifies the adapter and scrolls to the newest row.
                        refreshList();
                    }
                }
                else LogConfig.logWarning(LogConfig.Module.MOD_TCH_MSG_RESP,"CC_Tch_Msg_Response","For some reason, image msg is still not in DB");
            }
        }
    };

    /**
     * Appends a row for a text reply announced with action CC_RespToActivity, using the same group
     * and parent checks as pictureReceiver. The text is decrypted with the message id as key. A
     * decrypt failure drops the broadcast without adding a row.
     */
    private BroadcastReceiver responseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msgKey = intent.getStringExtra("bmsgid");
            String msgFrom = intent.getStringExtra("bruid");
            String tableId = intent.getStringExtra("bgid");
            if (groupId.equals(tableId)) {
                MessageRecord msg = messageStore.getMessage(msgKey);
                if (msg != null) {

                    if (parentMessageId.equals(msg.getSender())) {
                        long timeStamp = msg.getTimestamp();
                        Date date = new Date(timeStamp);
                        SimpleDateFormat simpleFormat = new SimpleDateFormat("dd/MM/yy HH:mm");
                        String formattedDate = simpleFormat.format(date);
                        messageSubject = msg.preview;
                        ContentItem item = new ContentItem();
                        item.setTitle(msgKey);
                        String rawData;
                        String msgData = "";
                        if (msg.getSize() <= 1)  // decrypt front part if message of lower versions
                        // == 1 for messages saved with older versions.
                            rawData = msg.attachmentName;
                        else rawData = null;
                        // Either a size above 1 or a blank stored value leaves rawData empty here,
                        // so the row shows the update prompt.
                        if ((rawData == null) || rawData.trim().isEmpty()) {
                            msgData = "This message was generated using a newer version of the app. Please update your app to the latest version to be able to read this message";
                        } else {
                            try {
                                // The message id is the key, matching how the send handler
                                // encrypts under the new reply's key.
                                msgData = AppSession.decryptString(msgKey, msg.attachmentName);
                            } catch (Exception exp) {
                                LogConfig.logError(LogConfig.Module.MOD_TCH_MSG_RESP, "CC_Tch_Msg_Response", "Decrypt Exception");
                                return;
                            }
                        }

                        item.setCode(msgData);
                        item.setNote(formattedDate);
                        item.setUrl(messageSubject);
                        displayedMessages.add(item);
                        refreshList();
                    }
                } else
                    LogConfig.logWarning(LogConfig.Module.MOD_TCH_MSG_RESP, "CC_Tch_Msg_Response", "For some reason, msg is still not in DB");
            }
        }
    };


    /**
     * Reads the thread's ids from the launching intent and prepares AppSession and DataStore. Only
     * for a user key other than null, "0" and "CCTMPUID00" does it load the parent record and the
     * newest page of up to ten replies into displayedMessages. It calls listView.setSelection, so
     * listView must be assigned before the first call; onCreate assigns it first.
     */
    public void loadMessages() {

        Intent thisIntent = getIntent();
        parentMessageId = thisIntent.getStringExtra("pmsg_id");
        schoolId = thisIntent.getStringExtra("sid");
        groupId = thisIntent.getStringExtra("gid");
        appContext = getApplicationContext();
        accountHelper = AppSession.getInstance();
        accountHelper.initData(this);
        accountHelper.flushPending();
        messageStore = DataStore.getInstance(appContext);
        String userKey = accountHelper.getUserKey();

        // With any other key nothing is loaded, currentMessage keeps its previous value and only a
        // warning is logged.
        if ((userKey != null) && (!userKey.equals("0")) && (!(userKey.equals("CCTMPUID00")))) {
            currentMessage = messageStore.getMessage(parentMessageId);  // get current parent msg from DB

            // Bit 0x400 of the parent's flags hides the composer. The send handler can set the
            // same bit, so once it is set there the composer stays hidden on later loads.
            if ((currentMessage.getFlags()&0x400)>0)
                inputHidden=true;

            userRole = currentMessage.getOwnFlag();

            recipientGroupId = currentMessage.altKey;
            recipientMessageGroupId= currentMessage.bodyType;
            fallbackId = currentMessage.category;
            currentUserId = userKey;

            // If the user key matches both ids, only recipientGroupId is replaced and
            // recipientMessageGroupId keeps the user key.
            if (currentUserId.equals(recipientGroupId))
                recipientGroupId = fallbackId;
            else if (currentUserId.equals(recipientMessageGroupId))
                recipientMessageGroupId = fallbackId;

            // The title stays empty when the parent's size is above 1 or its stored text is blank.
            String Title = "";
            if (currentMessage.getSize() <= 1) {  // decrypt front part if message of lower versions
                // == 1 for messages saved with older versions.
                String rawData = currentMessage.getAttachmentName();
                if ((rawData == null) || rawData.trim().isEmpty()) {
                    Title = "";
                } else {
                    try {
                        // The parent's own id is the decryption key, the same scheme used for
                        // every reply.
                        Title = AppSession.decryptString(parentMessageId, rawData);
                    } catch (Exception exp) {
                        LogConfig.logError(LogConfig.Module.MOD_TCH_MSG_RESP, "CC_Tch_Msg_Response", "Decrypt Exception");
                        // A failed decrypt leaves loadMessages here, before any reply is read, so
                        // the list stays empty.
                        return;
                    }
                }
            }

            // Example: a 45-character title becomes its first 30 characters plus "...", 33
            // characters in all, while a 30-character title is kept whole. threadTitle briefly
            // holds the cut text and is then overwritten with the full result.
            if (Title.length() > 30) {
                threadTitle = Title.substring(0, 30);
                Title = threadTitle + "...";
            }
            threadTitle = Title;

            // now load first 10 messages and display

            ArrayList<MessageRecord> myMessages;
            // Page of up to ten replies from offset 0; loadMoreMessages asks for the following
            // pages.
            myMessages = this.messageStore.getRepliesForMessage(parentMessageId, 10, 0);


            if (myMessages != null) {
                LogConfig.logDebug(LogConfig.Module.MOD_TCH_MSG_RESP, "CC_Tch_Msg_Response", "UID is " + userKey + " and num msgs is " + myMessages.size());
                // The returned list is walked from its end, so its last element becomes the first
                // row added.
                for (int i = 0; i < myMessages.size(); i++) {
                    int reverseIndex = myMessages.size()-i-1;
                    String msgData = "";
                    String rawData;
                    if (myMessages.get(reverseIndex).getSize()<=1)  // decrypt front part if message of lower versions
                    // == 1 for messages saved with older versions.
                        rawData = myMessages.get(reverseIndex).getAttachmentName();
                    else rawData = null;
                    String msgKey = myMessages.get(reverseIndex).getMessageId();
                    messageSubject = myMessages.get(reverseIndex).preview;
                    long timeStamp = myMessages.get(reverseIndex).getTimestamp();
                    Date date = new Date(timeStamp);
                    SimpleDateFormat simpleFormat = new SimpleDateFormat("dd/MM/yy HH:mm");
                    String formattedDate = simpleFormat.format(date);
                    ContentItem item = new ContentItem();
                    // Replies with a size above 1 or blank text show the update prompt without any
                    // decrypt attempt.
                    if ((rawData==null)||rawData.trim().isEmpty()) {
                        msgData = "This message was generated using a newer version of the app. Please update your app to the latest version to be able to read this message";
                    } else {
                        try {
                            msgData = AppSession.decryptString(msgKey,rawData);
                        }catch(Exception exp) {
                            LogConfig.logError(LogConfig.Module.MOD_TCH_MSG_RESP,"CC_Tch_Msg_Response","Decrypt Exception");
                            // A reply that cannot be decrypted shows the update prompt; the load
                            // goes on.
                            msgData = "This message was generated using a newer version of the app. Please update your app to the latest version to be able to read this message";
                        }
                    }
                    item.setCode(msgData);
                    item.setTitle(msgKey);
                    item.setNote(formattedDate);
                    item.setUrl(messageSubject);
                    displayedMessages.add(item);
                }

                // Bit 0x100 of the school's flags, or hasNoAdsForSchool, skips the ad row, and the
                // view moves to the last reply. Otherwise an "ads" row is appended after the
                // replies and the selection lands one row earlier. With ten replies the selection
                // is position 9 without the ad row and 8 with it.
                if (((messageStore.getSchool(schoolId).getFlags()&0x100)>0) ||
                        messageStore.hasNoAdsForSchool(schoolId))
                {
                        listView.setSelection(myMessages.size() - 1); // move to last
                }
                else {
                        // The ad row carries only its title and an empty note; openListItem finds
                        // the ad through the row's rank.
                        ContentItem item = new ContentItem();
                        item.setTitle("ads");
                        item.setNote("");

                        displayedMessages.add(item);
                        listView.setSelection(myMessages.size() - 2);
                    }

            }

        }
        else {
            LogConfig.logWarning(LogConfig.Module.MOD_TCH_MSG_RESP, "CC_Tch_Msg_Response", "UID is not yet initialized and is 0");
        }
    }


    /**
     * Takes the document picked through the attach button. A URI for which isGoogleDriveDocument
     * is true is kept in driveUri after a size check on its reported info. Any other URI is turned
     * into a file path and checked on disk. An accepted file replaces the typed text with
     * "Attached <name>" and locks the field.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if ((requestCode == attachRequestCode) && (resultCode == RESULT_OK)) {

            if (resultData != null) {
                Uri uri = null;
                if ((uri = resultData.getData()) != null) {
                    // Every exception thrown inside this try is caught and ignored, so such a
                    // failure shows no message.
                    try {
                        EditText msgText = (EditText) findViewById(R.id.msg_resp_new);

                        if (accountHelper.isGoogleDriveDocument(uri)) {
                            driveUri = uri;
                            // getFileInfo supplies count, compared below as the byte size, and
                            // label, the name that is shown and tested for being an image.
                            CountLabel dinfo = accountHelper.getFileInfo(appContext, driveUri);
                            if (dinfo != null) {
                                // A zero count means an empty file, which is refused, and the
                                // pending URI is dropped.
                                if (dinfo.count < 1) {
                                    Toast.makeText(appContext,
                                            "Not a valid file, contains zero bytes", Toast.LENGTH_SHORT).show();
                                    driveUri = null;
                                    return;
                                }
                                // Only names that isImageFile rejects are size-limited, at 716900
                                // bytes. An 800000-byte document is refused, while an 800000-byte
                                // image is accepted.
                                if (!(AppSession.isImageFile(dinfo.label)) &&
                                        (dinfo.count > 716900)) {
                                    LogConfig.logDebug(LogConfig.Module.MOD_MSG_LIST, "CC_Msg_List", "Drive File Attachment size:" + dinfo.count + " beyond limit");
                                    Toast.makeText(appContext,
                                            "Can't attach, size exceeds allowable limit: " + 700 + " kb",
                                            Toast.LENGTH_SHORT).show();
                                    driveUri = null;
                                    return;
                                }
                                msgText.setText("Attached " + dinfo.label);
                            } else {
                                // A Drive file whose name and size cannot be read is not attached.
                                driveUri = null;
                                return;
                            }
                        } else {
                            //
                            // Normal case of file in a SD Card or Internal Memory
                            //
                            attachFilePath = AppSession.getPathFromUri(appContext,uri);

                            File checkFile = new File(attachFilePath);
                            long fileSize = checkFile.length();
                            // The name is the part after the last "/", so
                            // "/sdcard/Download/notes.pdf" gives "notes.pdf".
                            String fName = attachFilePath.substring(attachFilePath.lastIndexOf("/") + 1);
                            // File.length returns 0 for a missing file as well as an empty one, so
                            // both are refused here.
                            if (fileSize < 1) {
                                Toast.makeText(appContext, "Not a valid file, contains zero bytes", Toast.LENGTH_SHORT).show();
                                attachFilePath = null;
                                return;
                            }
                            if (!(AppSession.isImageFile(fName)) &&
                                    (fileSize > 716900L)) {
                                LogConfig.logDebug(LogConfig.Module.MOD_TCH_MSG_RESP, "CC_Tch_Msg_Response", "Attachment size:" + fileSize + " beyond limit");
                                Toast.makeText(appContext,
                                        "Can't attach, size exceeds allowable limit: " + "700 kb",
                                        Toast.LENGTH_SHORT).show();
                                attachFilePath = null;
                                return;
                            }

                            LogConfig.logDebug(LogConfig.Module.MOD_TCH_MSG_RESP, "CC_Tch_Msg_Response", "FILE ATTACH FUNCTON Uri: " + attachFilePath);
                            msgText.setText("Attached " + fName);
                        }
                        // Shared by both branches: the label is shown small and blue, and only the
                        // send button stays visible.
                        msgText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimension(R.dimen.abc_text_size_small_material));
                        msgText.setTextColor(Color.BLUE);
                        // TYPE_NULL stops typing over the label. onResume and the send handler
                        // restore the normal text input type.
                        msgText.setInputType(InputType.TYPE_NULL);
                        attachButton.setVisibility(View.GONE);
                        camButton.setVisibility(View.GONE);
                        sendButton.setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }


    /**
     * Runs the entry chosen from the menu built by onCreateContextMenu, telling entries apart by
     * title, so these literals must match the ones added there. Returns true when one of the four
     * titles was handled and false otherwise.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if(item.getTitle() =="View Image"){
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // info.position indexes displayedMessages directly, since the adapter is built on that
            // list.
            int listPosition = info.position;
            String msgKey = displayedMessages.get(listPosition).getTitle();
            MessageRecord currMessage = messageStore.getMessage(msgKey);
            String imgLoc = currMessage.getFileName();

            // Images are looked up by file name directly under the public Pictures directory.
            String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + imgLoc;
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            // contentUri wraps the file for the viewer, and FLAG_GRANT_READ_URI_PERMISSION lets
            // the viewer read it.
            intent.setDataAndType(AppSession.contentUri(getApplicationContext(), new File(filePath)), "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } else  if(item.getTitle() =="Open Document"){
            AdapterView.AdapterContextMenuInfo  info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int listPosition = info.position;
            String msgKey = displayedMessages.get(listPosition).getTitle();
            MessageRecord currMessage = messageStore.getMessage(msgKey);
            try {
                // Documents are located through buildAttachmentPath with the image flag off.
                String filePath = AppSession.buildAttachmentPath(false,currMessage.getFileName(),null);
                File fileObj = new File(filePath);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(AppSession.contentUri(getApplicationContext(), fileObj), AppSession.getMimeType(fileObj.getAbsolutePath()));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    // ActivityNotFoundException means no installed app handles this MIME type, and
                    // the user gets a toast instead of a crash.
                    startActivity(intent);

                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(appContext, "Can't open Document. Viewer not available", Toast.LENGTH_SHORT).show();
                    LogConfig.logError(LogConfig.Module.MOD_TCH_MSG_RESP,"CC_Tch_Msg_Response","File Viewer Exception"+ ex.toString());
                }
            } catch (IOException noStorErr) {
                // buildAttachmentPath can throw IOException; that case only shows a short toast.
                Toast.makeText(appContext, " Cannot open the file", Toast.LENGTH_SHORT).show();
            }

        } else  if(item.getTitle() =="Delete Message"){
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int listPosition = info.position;
            ContentItem selectedItem = displayedMessages.get(listPosition);
            String msgKey = selectedItem.getTitle();
            MessageRecord currMessage = messageStore.getMessage(msgKey);
            // The deletion itself happens only after the user confirms in deleteMessage's dialog.
            deleteMessage(currMessage, selectedItem, listPosition);
        } else  if(item.getTitle() =="Recall Message"){
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int listPosition = info.position;
            ContentItem selectedItem = displayedMessages.get(listPosition);
            // A recall likewise waits for confirmation in recallMessage.
            recallMessage(selectedItem);
        }

        else {
            return false;
        }
        return true;
    }


    /**
     * Opens a reply's attachment in an outside viewer. It returns without a message when the
     * record has no file name or the file is not on disk. The image flag derived from the name is
     * passed to buildAttachmentPath.
     */
    public void openAttachment(String msgKey ) {


        MessageRecord currMessage = messageStore.getMessage(msgKey);
        String filePath = currMessage.getFileName();
        if ((filePath == null) || (filePath.isEmpty())) return;
        try {
            String fullPath = AppSession.buildAttachmentPath(AppSession.isImageFile(filePath), filePath, null);
            File fileObj = new File(fullPath);
            if (!fileObj.exists()) return;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(AppSession.contentUri(getApplicationContext(), fileObj), AppSession.getMimeType(fileObj.getAbsolutePath()));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                startActivity(intent);

            } catch (ActivityNotFoundException ex) {
                Toast.makeText(appContext, "Can't open Document. Viewer not available", Toast.LENGTH_SHORT).show();
                LogConfig.logError(LogConfig.Module.MOD_MSG_RESP,"CC_Tch_Msg_Resp","File Viewer Exception"+ ex.toString());
            }
        }catch(IOException noStorErr)  {
            Toast.makeText(appContext, " Cannot open the file", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for confirmation, then removes one reply: its attachment file, one from the parent's
     * response count, the stored record and the row at listPosition. The No button does nothing.
     */
    private void deleteMessage( final MessageRecord currMessage, final ContentItem selectedItem, final int listPosition) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("Are you sure you want to delete the message?");

        alertDialogBuilder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //  Delete the attachment
                        String fileName = currMessage.getFileName();
                        // Errors while removing the attachment are only logged, and the record is
                        // deleted either way.
                        if ((fileName != null) && (!fileName.isEmpty()))
                            try {
                                boolean isImage = AppSession.isImageFile(fileName);
                                // Images go through deleteImage; other files are removed at the
                                // path buildAttachmentPath gives.
                                if (isImage)
                                    accountHelper.deleteImage(fileName);
                                else {
                                    String fullPath = AppSession.buildAttachmentPath(false, fileName, null);
                                    File fileToDelete = new File(fullPath);
                                    if ((fullPath != null) && fileToDelete.exists()) {
                                        fileToDelete.delete();
                                    }
                                    LogConfig.logDebug(LogConfig.Module.MOD_TCH_MSG_RESP, "CC_Tch_Msg_Response", "Deleted  " + fullPath);
                                }
                            } catch (Exception fileErr) {
                                LogConfig.logError(LogConfig.Module.MOD_TCH_MSG_RESP, "CC_Tch_Msg_Response", "Delete could not find file" + fileErr.toString());
                            }

                        // update parent message response count
                        String parentMessageKey = currMessage.getSender();
                        // The parent key comes from the reply's sender field. bodyKind is read as
                        // the parent's response count and status as its unread count. A parent
                        // with 5 responses and 2 unread goes to 4, and, only if the reply has bit
                        // 1 of its flags set, to 1 unread.
                        MessageRecord parentMessage = messageStore.getMessage(parentMessageKey);
                        if (parentMessage != null) {
                            int numResponses = parentMessage.bodyKind - 1;
                            int unreadResponses = parentMessage.status - 1;
                            messageStore.updateMessageInt(parentMessageKey, "num_responses", numResponses);
                            if ((currMessage.getFlags()&1)>0)
                              messageStore.updateMessageInt(parentMessageKey, "num_unread_responses", unreadResponses);
                        }
                        // The record is removed by the row's title, which is its message id. The
                        // row is removed by the position captured when the menu opened.
                        messageStore.deleteMessage(selectedItem.getTitle());
                        displayedMessages.remove(listPosition);
                        adapter.notifyDataSetChanged();
                    }
                });

        alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }


    /**
     * Asks for confirmation, then marks the chosen reply with flag 2048 (bit 0x800) and stores a
     * copy under a fresh key as the recall record. That copy's stored text is the original id
     * encrypted with the new key. Its sender, file name and counts are cleared, its flags become
     * 4112 and its time is now. The new key is then broadcast to the connection.
     */
    private void recallMessage(final ContentItem selectedItem ) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage("Are you sure you want to recall the message?");

        alertDialogBuilder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // update message status in DB
                        messageStore.setMessageFlag(selectedItem.getTitle(), 2048);
                        adapter.notifyDataSetChanged();
                        MessageRecord msg = messageStore.getMessage(selectedItem.getTitle());
                        String myKey = accountHelper.getUserKey();
                        String customKey = accountHelper.appendTimestamp(myKey);
                        String destKey = msg.getMessageId();
                        String attachmentName = "";
                        try {
                            // Encrypting under customKey matches the reading side, which decrypts
                            // with the record's own id, and that id becomes customKey below.
                            attachmentName = AppSession.encryptString(customKey,destKey);
                        }
                        catch (Exception exp)
                        {
                            LogConfig.logError(LogConfig.Module.MOD_MSG_INDV_RESP,"CC_Indv_Msg_Response","Encrypt Exception");
                            // An encrypt failure stops here, after the original has been flagged
                            // but before any recall record is stored.
                            return;
                        }
                        // The loaded record is modified in place and handed to addMessage under
                        // customKey.
                        msg.setAttachmentName(attachmentName);
                        msg.setMessageId(customKey);           // new unique key for this message
                        msg.setSender("");                // set sender to blank
                        msg.setFlags(4112);
                        msg.timestamp = accountHelper.now();
                        msg.setFileName("");
                        msg.bodyKind = 0;
                        msg.status = 0;
                        messageStore.addMessage(msg);
                        // msg.key and msg.category are passed where a school id and group id are
                        // expected, so the connection gets the values carried by the recalled
                        // record.
                        broadcastToConnection(customKey, msg.key, msg.category);
                    }
                });

        alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();


    }

    /**
     * Runs after onCreate and on every return to the screen. It ends the activity when an exit was
     * requested. Otherwise it clears and reloads the list and restores the composer: the camera or
     * send button when nothing is pending, or the locked "Attached" label when an attachment is
     * pending.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (AppSession.exitRequested) {
            finish();
            return;
        }
        EditText replyText = (EditText) findViewById(R.id.msg_resp_new);

        // Clearing first keeps rows from being listed twice, since loadMessages only appends.
        displayedMessages.clear();          // remove existing items from list and reset
        listView.invalidate();
        loadMessages();
        // The normal text input type is set before the branch below, which switches to TYPE_NULL
        // when an attachment is pending.
        replyText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        replyText.setMovementMethod(new ScrollingMovementMethod());
        if (!(inputHidden)) {
            if ((attachFilePath == null) && (driveUri==null)) {
                // The camera button shows only when the camera feature is present and at least one
                // camera was counted.
                if ((hasCamera) && (numCameras != 0)) {
                    sendButton.setVisibility(View.GONE);
                    camButton.setVisibility(View.VISIBLE);
                } else {
                    camButton.setVisibility(View.GONE);
                    sendButton.setVisibility(View.VISIBLE);
                }
            } else {
                // For driveUri the label is rebuilt from getFileInfo; a local attachment keeps
                // whatever text the field already holds.
                if (driveUri!=null)
                   replyText.setText("Attached " +accountHelper.getFileInfo(appContext,driveUri).label);
                replyText.setInputType(InputType.TYPE_NULL);

                replyText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.abc_text_size_small_material));
                replyText.setTextColor(Color.BLUE);
                sendButton.setVisibility(View.VISIBLE);
                camButton.setVisibility(View.GONE);
                attachButton.setVisibility(View.GONE);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Keeps the pending attachment across recreation; onCreate and onRestoreInstanceState read
     * back the same two keys.
     */
    @Override
    protected void onSaveInstanceState (Bundle outState)  {
        outState.putString("attFilePath",attachFilePath);
        outState.putParcelable("driveURL",driveUri);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // onRestoreInstanceState runs after onStart and before onResume, so onResume sees the
        // restored attachment.
        super.onRestoreInstanceState(savedInstanceState);
        attachFilePath = savedInstanceState.getString("attFilePath");
        driveUri = savedInstanceState.getParcelable("driveURL");
    }

    /**
     * Builds the screen in this order. It restores any pending attachment, sets up the action bar,
     * registers both receivers, binds the adapter to displayedMessages and runs the first load,
     * then shows the title and installs the paging scroll listener. Last, it either hides the
     * composer or wires its text field and its attach, camera and send buttons, and it registers
     * the list for context menus.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cc__msg__response);
        if (savedInstanceState!=null) {
            attachFilePath = savedInstanceState.getString("attFilePath");
            driveUri = savedInstanceState.getParcelable("driveURL");
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        setTitle("  Responses");
        // Set logo programmatically
        ActionBar actionBar = getSupportActionBar();
        actionBar.setLogo(R.drawable.logo_gim_ab);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        instance = this;

        // onDestroy unregisters both receivers registered here.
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
        // The adapter is given displayedMessages. Later code changes that list and calls
        // notifyDataSetChanged rather than building a new adapter.
        adapter = new ResponseListAdapter(instance, displayedMessages, res);
        listView.setAdapter(adapter);
        // listView and adapter must exist before this call, since loadMessages selects a row.
        loadMessages();

        threadTitleView = (TextView) findViewById(R.id.msg_thr);
        // threadTitle is ready only after loadMessages, hence this order.
        threadTitleView.setText(threadTitle);
        listView.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisible, int visibles, int total) {
                if (scrollTriggered && (firstVisible != 2)) {
                    scrollTriggered = false;
                }

                // When the first visible row reaches position 2 in a non-empty list, the next
                // older page is requested. The offset is the row count minus ad rows, so eleven
                // rows with one ad row ask for replies from offset 10.
                if ((firstVisible == 2) &&
                        (total != 0) && !scrollTriggered) {
                    scrollTriggered = true;

                    // The ads row is no stored reply, so it does not count as loaded.
                    int itemsLoaded = total;
                    for (ContentItem item : displayedMessages)
                        if ("ads".equals(item.getTitle())) itemsLoaded--;
                    // isLoadingMore blocks a second request while one is running; loadMoreMessages
                    // clears it.
                    if (!isLoadingMore) {
                        isLoadingMore = true;
                        loadMoreMessages(itemsLoaded);
                    }
                }

            }
        });

        // The composer is hidden when the parent already hid it, when bit 0x4000 of the group's
        // flags is set, or when the school type is other than 30, 20 or 15. Both branches look up
        // the three buttons, so later code can use those fields.
        int mySchlType =messageStore.getSchool(schoolId).getSchoolType();
        GroupRecord myGroup = messageStore.getGroup(groupId);
        if (inputHidden||(myGroup.getFlags()&0x4000)==0x4000 ||
                !((mySchlType == 30) || (mySchlType == 20) || (mySchlType == 15))) {
            inputHidden = true;
            EditText target = (EditText) findViewById(R.id.msg_resp_new);
            camButton = (ImageButton) findViewById(R.id.msg_resp_cam_button);
            sendButton = (ImageButton) findViewById(R.id.msg_resp_send_button);
            attachButton = (ImageButton) findViewById(R.id.msg_resp_att_button);
            target.setVisibility(View.GONE);
            camButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            attachButton.setVisibility(View.GONE);
        } else {
            EditText target = (EditText) findViewById(R.id.msg_resp_new);
            // Touching the text field shows the send button and hides camera and attach. Returning
            // false leaves the touch to the field itself, so it still takes focus and places the
            // cursor.
            target.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    camButton.setVisibility(View.GONE);
                    sendButton.setVisibility(View.VISIBLE);
                    attachButton.setVisibility(View.GONE);
                    return false;
                }
            });

            camButton = (ImageButton) findViewById(R.id.msg_resp_cam_button);
            sendButton = (ImageButton) findViewById(R.id.msg_resp_send_button);
            attachButton = (ImageButton) findViewById(R.id.msg_resp_att_button);

            // The camera button needs both checks: the feature flag and a camera count above zero.
            numCameras = Camera.getNumberOfCameras();
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                hasCamera = true;

            }
            LogConfig.logDebug(LogConfig.Module.MOD_TCH_MSG_RESP,"CC_Tch_Msg_Response","Hascam is " + hasCamera + " and numcams is " + numCameras);
            if ((hasCamera) && (numCameras != 0)) {
                sendButton.setVisibility(View.GONE);
                camButton.setVisibility(View.VISIBLE);

            } else {
                camButton.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
            }
            attachButton.setVisibility(View.VISIBLE);
            // This local name refers to the same view as the attachButton field.
            ImageButton attachButton = (ImageButton) findViewById(R.id.msg_resp_att_button);
            attachButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker's result arrives in onActivityResult with attachRequestCode.
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

                    // Filter to only show results that can be "opened", such as a
                    // file (as opposed to a list of contacts or timezones)
                    intent.addCategory(Intent.CATEGORY_OPENABLE);

                    // Filter to show all types of files
                    intent.setType("*/*");
                    startActivityForResult(intent, attachRequestCode);
                    //Attached when file is returned in onActivityResult
                }
            });

            ImageButton imageButton = (ImageButton) findViewById(R.id.msg_resp_cam_button);
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens CC_Picture for a picture reply to this parent. Role 0 sends the
                    // parent's altKey and bodyType as ids. Role 1 sends its category and the
                    // recipient ids worked out in loadMessages. Other roles send neither.
                    Intent myIntent = new Intent(getBaseContext(), CC_Picture.class);

                    myIntent.putExtra("mygid", groupId);
                    myIntent.putExtra("sid", schoolId);
                    myIntent.putExtra("pmsgid", currentMessage.getMessageId());
                    myIntent.putExtra("r_uid", currentMessage.group);
                    // 24 is the same flags value the send handler gives a text reply.
                    myIntent.putExtra("msgflag", 24);

                    if (userRole == 0) {
                        myIntent.putExtra("gid", currentMessage.altKey);
                        myIntent.putExtra("r_gid", currentMessage.altKey);
                        myIntent.putExtra("m_gid", currentMessage.bodyType);
                        myIntent.putExtra("mtype",0);
                    } else if (userRole == 1) {
                        myIntent.putExtra("gid", currentMessage.category);
                        myIntent.putExtra("r_gid", recipientGroupId);
                        myIntent.putExtra("m_gid", recipientMessageGroupId);
                        myIntent.putExtra("mtype",1);
                    }
                    startActivity(myIntent);
                }
            });

            ImageButton sendButton = (ImageButton) findViewById(R.id.msg_resp_send_button);
            // Builds and stores one reply. The new key is the user key with a timestamp appended,
            // and destKey is the parent id. Routing ids come from the parent, chosen by userRole.
            // A pending driveUri, or else attachFilePath, becomes a file reply; otherwise the
            // typed text is encrypted. Then the composer is reset, the parent's count raised, the
            // connection told and the row appended.
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText m2Text = (EditText) findViewById(R.id.msg_resp_new);
                    String body = m2Text.getText().toString();
                    // With an attachment pending, the field holds the "Attached ..." label, so
                    // this check passes for file replies too.
                    if ((body == null) || (body.trim().isEmpty())) return;  // don't do anything

                    String myKey = accountHelper.getUserKey();
                    String customKey = accountHelper.appendTimestamp(myKey);
                    String destKey = currentMessage.getMessageId();        // message for which this is a response
                    String destinationNodeId = "";
                    String subjectFromTo = currentMessage.group;
                    String subjectFrom ="";
                    String subjectTo = "";
                    if (userRole == 0) {
                        // For role 0 the destination and subjectFrom are both the parent's altKey.
                        destinationNodeId = subjectFrom = currentMessage.altKey;
                        subjectTo = currentMessage.bodyType;
                    } else if (userRole == 1) {
                        // For role 1 the destination is the parent's category, and the recipient
                        // ids from loadMessages then replace subjectFrom and subjectTo.
                        destinationNodeId = subjectTo = currentMessage.category;
                        subjectFrom = recipientGroupId;
                        subjectTo = recipientMessageGroupId;
                    }

                    // This applies with own flag 0, both ids compared against the "" literal or
                    // null, and a group value that is neither. In that case bit 0x400 is added to
                    // the parent's stored flags and inputHidden is set. addMessageToDisplay then
                    // hides the composer, and later loads read the bit.
                    if (((currentMessage.getOwnFlag()) == 0) &&
                            (subjectFrom == "" || subjectFrom == null) &&
                            (subjectTo == "" || subjectTo == null) &&
                            (subjectFromTo != "" && subjectFromTo != null)) {

                        int newFlags = ((currentMessage.getFlags()) | 0x400);
                        messageStore.updateMessageInt(currentMessage.getMessageId(), "msg_flag", newFlags);
                        inputHidden = true;
                    }

                    int recordType = 1;
                    long lastModTime = accountHelper.now();
                    MessageRecord tmpMessage;
                    // driveUri is checked before attachFilePath, so when both are set only the
                    // driveUri file is sent, and both are cleared afterwards.
                    if (driveUri != null) {
                        CountLabel dinfo = accountHelper.getFileInfo(appContext, driveUri);
                        boolean isImageFile = AppSession.isImageFile(dinfo.label);
                        String fName = "";

                        Toast.makeText(appContext, "Downloading file from Google Drive..this may take second(s)", Toast.LENGTH_SHORT).show();

                        boolean result = false;
                        int msgFlags = 88;
                       try {
                            result = false;
                            // shortTimestampId of the send time is passed to buildAttachmentPath
                            // with the original name. The result replaces dinfo.label, and its
                            // last path part becomes the record's file name.
                            String uniqueName = accountHelper.shortTimestampId(lastModTime);
                            String relPath = AppSession.buildAttachmentPath(isImageFile, dinfo.label, uniqueName);
                            dinfo.label = relPath;
                            // Images are saved through saveImageFromUri under the file name alone
                            // and get flags 88. Other files are copied to the full path and get
                            // flags 600.
                            if (isImageFile) {
                               result = accountHelper.saveImageFromUri(appContext, driveUri, 90, dinfo.label.substring(dinfo.label.lastIndexOf("/") + 1));
                               msgFlags = 88;
                            } else {
                               result = accountHelper.copyUriToFile(appContext, driveUri, dinfo.label);
                               msgFlags = 600;
                            }

                            // The upload broadcast goes out only after the local copy succeeded.
                            // On failure the method returns with the attachment still pending.
                            if (result) {       // only if compress and copy was success
                               broadcastFileUpload(schoolId, customKey, dinfo.label);
                               fName = dinfo.label.substring(dinfo.label.lastIndexOf("/") + 1);
                               tmpMessage = new MessageRecord(customKey, destKey, "", fName, myKey, destinationNodeId,
                                       subjectFrom, subjectTo, subjectFromTo, schoolId, 0, 0, accountHelper.getUserName(),
                                       null, lastModTime, recordType, msgFlags, userRole);

                            } else {
                               LogConfig.logError(LogConfig.Module.MOD_TCH_MSG_RESP, "CC_Tch_Msg_Resp", "Either compress Image failed or file copy failed for attached file");
                               return;
                            }

                       } catch (IOException ex) {
                            // An IOException here is reported as lack of space, and nothing is
                            // stored.
                            Toast.makeText(appContext, "Not enough space to attach the file", Toast.LENGTH_SHORT).show();
                            return;  // return without saving message
                       }
                    } else if (attachFilePath != null) {

                        boolean result = false;
                        int msgFlags = 88;
                        try {
                            boolean isImageFile = AppSession.isImageFile(attachFilePath);
                            String newPath = AppSession.buildAttachmentPath(isImageFile, attachFilePath, accountHelper.shortTimestampId(lastModTime));
                            if (isImageFile) {
                                Uri imgUri = Uri.fromFile(new File(attachFilePath));
                                String fName = newPath.substring(newPath.lastIndexOf("/") + 1);
                                result = accountHelper.saveImageFromUri(appContext, imgUri, 90, fName);
                                msgFlags = 88;
                            } else {
                                // Only a positive return from copyFile counts as success; any
                                // other return leaves result false and the send is dropped.
                                if (AppSession.copyFile(attachFilePath, newPath) > 0) {
                                    result = true;
                                    msgFlags = 600;
                                }
                            }

                            if (result) {
                                broadcastFileUpload(schoolId, customKey, newPath);
                                // send message

                                String fName = newPath.substring(newPath.lastIndexOf("/") + 1);
                                tmpMessage = new MessageRecord(customKey, destKey, "", fName, myKey, destinationNodeId,
                                        subjectFrom, subjectTo, subjectFromTo, schoolId, 0, 0, accountHelper.getUserName(),
                                        null, lastModTime, recordType, msgFlags, userRole);

                            } else {
                                LogConfig.logError(LogConfig.Module.MOD_TCH_MSG_RESP, "CC_Tch_Msg_Resp", "Either compress Image failed or file copy failed for attached file");
                                return;
                            }

                        } catch (IOException ex) {
                            Toast.makeText(appContext, "Not enough space to attach the file", Toast.LENGTH_SHORT).show();
                            return;  // return without saving message
                        }
                    } else {   // fresh msg with no attachment

                        // save message to table

                        String attachmentName = "";
                        try {
                            // The body is encrypted under the reply's own key, which is the key
                            // the list decrypts it with.
                            attachmentName = AppSession.encryptString(customKey,body);
                        }
                        catch (Exception exp)
                        {
                            LogConfig.logError(LogConfig.Module.MOD_TCH_MSG_RESP,"CC_Tch_Msg_Response","Encrypt Exception");
                            return;
                        }
                        // A text reply stores the ciphertext and no file name, with flags 24.
                        tmpMessage = new MessageRecord(customKey, destKey, attachmentName, "", myKey, destinationNodeId,
                                subjectFrom, subjectTo, subjectFromTo, schoolId, 0, 0, accountHelper.getUserName(),
                                null, lastModTime, recordType, 24, userRole);
                    }

                    // Every branch that reaches here has set tmpMessage, because each failure path
                    // returned earlier.
                    messageStore.addMessage(tmpMessage);
                    m2Text.setText("");
                    if ((hasCamera) && (numCameras != 0)) {
                        sendButton.setVisibility(View.GONE);
                        camButton.setVisibility(View.VISIBLE);
                    } else {
                        camButton.setVisibility(View.GONE);
                        sendButton.setVisibility(View.VISIBLE);
                    }
                    attachButton.setVisibility(View.VISIBLE);
                    // hide the keyboard
                    m2Text.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The text input type is restored only after a file reply, since only then was
                    // it switched to TYPE_NULL.
                    if ((attachFilePath != null) || (driveUri != null)) {
                        attachFilePath = null;
                        driveUri = null;
                        m2Text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        m2Text.setMovementMethod(new ScrollingMovementMethod());
                    } else
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    overridePendingTransition(0, 0);
                    // update parent message response count
                    MessageRecord parentMessage = messageStore.getMessage(destKey);
                    // The parent is read again, so the count written is its stored bodyKind plus
                    // one; 3 becomes 4.
                    int numResponses = parentMessage.bodyKind + 1;
                    messageStore.updateMessageInt(destKey, "num_responses", numResponses);
                    // notify the connection to send the new message
                    broadcastToConnection(customKey, schoolId, groupId);
                    // addMessageToDisplay reads back the record just stored, and also hides the
                    // composer if inputHidden became true above.
                    addMessageToDisplay(customKey, 1);
                }
            });
        }
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
    }

    /**
     * Handles a tap on a row. An ad row opens its URL with ACTION_VIEW, or its stored attachment
     * when the URL is empty. A reply row opens its attachment only when it has a file name, the
     * row's status is 1 or isDone is true, and the file exists.
     */
    public void openListItem(int listNumber) {

        String msgKey = displayedMessages.get(listNumber).getTitle();
        if (msgKey.equals("ads")) {
            // The ad is found by the row's rank.
            AdItem ad = messageStore.getAd(displayedMessages.get(listNumber).getRank());
            String urlToVisit =ad.getUrl();
            String pathOfAttachment = ad.getPath();

            if (urlToVisit.equals(""))  {
                if (!(pathOfAttachment.equals(""))) {
                    accountHelper.openAttachment(getApplicationContext(), pathOfAttachment);
                }
            } else {
                Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToVisit));
                startActivity(launchIntent);
            }
        } else {
            MessageRecord currMessage = messageStore.getMessage(msgKey);
            String fileName = currMessage.getFileName();
            if ((fileName == null) || (fileName.isEmpty())) return;
            int viewImage = displayedMessages.get(listNumber).getStatus();
            // Rows whose status is other than 1 open only once isDone is true.
            if ((viewImage != 1)) {
                if (!(displayedMessages.get(listNumber).isDone()))
                    return;
            }
            try {
                String fullPath = AppSession.buildAttachmentPath(AppSession.isImageFile(fileName), fileName, null);
                File fileObj = new File(fullPath);
                if (!fileObj.exists()) return;

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(AppSession.contentUri(getApplicationContext(), fileObj), AppSession.getMimeType(fileObj.getAbsolutePath()));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(appContext, "Can't open Document. Viewer not available", Toast.LENGTH_SHORT).show();
                    LogConfig.logError(LogConfig.Module.MOD_MSG_RESP,"CC_Msg_Resp","File Viewer Exception"+ ex.toString());
                }
            }catch(IOException noStorErr)  {
                Toast.makeText(appContext, " Cannot open the file", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loads the next page of up to ten older replies starting at offset and puts them above the
     * existing rows, in the same order loadMessages uses. It also reloads currentMessage.
     * isLoadingMore is cleared at the end whether or not anything was loaded.
     */
    private void loadMoreMessages(int offset) {

        String userKey = accountHelper.getUserKey();

        if ((userKey != null) && (!userKey.equals("0")) && (!(userKey.equals("CCTMPUID00")))) {

            currentMessage = messageStore.getMessage(parentMessageId);  // get current parent msg from DB
            ArrayList<MessageRecord> msgData;

            msgData = messageStore.getRepliesForMessage(parentMessageId, 10, offset);

            if (msgData != null) {
                LogConfig.logDebug(LogConfig.Module.MOD_TCH_MSG_RESP, "CC_Tch_Msg_Response", "additems: UID is " + userKey + " and num msgs is " + msgData.size());

                // Row i takes the element at size-1-i and is inserted at index i. With a page [a,
                // b, c] the rows become c, b, a, followed by the old rows.
                for (int i = 0; i < msgData.size(); i++) {
                    int rIndex = msgData.size() - i - 1;
                    String rawData = msgData.get(rIndex).getAttachmentName();
                    String message = "";
                    String msgKey = msgData.get(rIndex).getMessageId();
                    messageSubject = msgData.get(rIndex).preview;
                    long timeStamp = msgData.get(rIndex).getTimestamp();
                    Date date = new Date(timeStamp);
                    SimpleDateFormat simpleFormat = new SimpleDateFormat("dd/MM/yy HH:mm");
                    String formattedDate = simpleFormat.format(date);

                    ContentItem item = new ContentItem();
                    // Here a blank, newer or undecryptable reply all become the update prompt, and
                    // loading continues.
                    if ((msgData.get(rIndex).getSize()<=1)&&(rawData != null) && (!rawData.trim().isEmpty())) {
                        try {
                            message = AppSession.decryptString(msgKey, rawData);
                        } catch (Exception exp) {
                            LogConfig.logError(LogConfig.Module.MOD_TCH_MSG_RESP, "CC_Tch_Msg_Response", "Decrypt Exception");
                            message = "This message was generated using a newer version of the app. Please update your app to the latest version to be able to read this message";
                        }
                    } else message = "This message was generated using a newer version of the app. Please update your app to the latest version to be able to read this message";

                    item.setCode(message);
                    item.setTitle(msgKey);
                    item.setNote(formattedDate);
                    item.setUrl(messageSubject);
                    displayedMessages.add(i, item);   // add the response to right position
                }
                // The view jumps to the page size plus 2; after three added rows that is position
                // 5.
                final int newDisplayAdd = msgData.size() + 2;

                // runOnUiThread runs the block at once when already on the UI thread, as the
                // scroll callback is.
                runOnUiThread(new Runnable() {
                    public void run() {
                        adapter.notifyDataSetChanged();
                        listView.setSelection(newDisplayAdd);
                    }
                });
            }

        }


        isLoadingMore = false;
    }

    /**
     * Notifies the adapter and scrolls to the last row. runOnUiThread runs the block at once on
     * the UI thread and posts it otherwise.
     */
    private void refreshList() {
        runOnUiThread(new Runnable() {
            public void run() {
                adapter.notifyDataSetChanged();
                listView.setSelection(adapter.getCount() - 1);
            }

        });
    }

    /**
     * Tells the app's connection side about a message to send, with action CC_ToConnection.
     * setPackage limits delivery to receivers in this app. The extras use the same cc_ names that
     * pictureReceiver reads.
     */
    private void broadcastToConnection(String customKey, String sessId, String grpId)    {
        Intent bIntent = new Intent();
        bIntent.setAction("CC_ToConnection");
        bIntent.setPackage(getPackageName());
        bIntent.putExtra("cc_msgid", customKey);
        bIntent.putExtra("cc_sid", sessId);
        bIntent.putExtra("cc_gid", grpId);
        sendBroadcast(bIntent);
    }

    /**
     * Announces a file to upload for message msgKey with action CC_FileUploadToConnection. The
     * send handler calls it before storing the reply record.
     */
    private void broadcastFileUpload(String sessId, String msgKey, String filePath)    {
        Intent bIntent = new Intent();
        bIntent.setAction("CC_FileUploadToConnection");
        bIntent.setPackage(getPackageName());
        bIntent.putExtra("cc_sid", sessId);
        bIntent.putExtra("cc_mid", msgKey);
        bIntent.putExtra("cc_fn", filePath);
        sendBroadcast(bIntent);
    }

    /**
     * Appends the stored reply msgKey as a row and scrolls to it, then hides the composer if
     * inputHidden is set. Unlike the loaders it decrypts without checking the size, and a blank
     * attachmentName, as on file replies, gives empty text. A missing record is only logged. A
     * decrypt failure returns before the row is added and before the composer check.
     */
    public void addMessageToDisplay(String msgKey, int flag)   {

        MessageRecord msg = messageStore.getMessage(msgKey);
        if (msg != null) {

            // update display

            long timeStamp = msg.getTimestamp();
            Date date = new Date(timeStamp);
            SimpleDateFormat simpleFormat = new SimpleDateFormat("dd/MM/yy HH:mm");
            String formattedDate = simpleFormat.format(date);
            ContentItem item = new ContentItem();
            String response="";
            item.setTitle(msgKey);
            messageSubject = msg.preview;
            String rawData = msg.attachmentName;
            if ((rawData!=null)&&(!rawData.trim().isEmpty())) {
                try {
                    response = AppSession.decryptString(msgKey,msg.attachmentName);
                }catch(Exception exp)  {
                    LogConfig.logError(LogConfig.Module.MOD_TCH_MSG_RESP,"CC_Tch_Msg_Response","Decrypt Exception");
                    return;
                }
            }


            item.setCode(response);
            item.setNote(formattedDate);
            item.setUrl(messageSubject);

            displayedMessages.add(item);
            refreshList();
        }
        else
            LogConfig.logWarning(LogConfig.Module.MOD_TCH_MSG_RESP,"CC_Tch_Msg_Response","updateDisplay, For some reason, message is still not in DB");

        // This is where a send that set inputHidden takes effect on screen.
        if (inputHidden) {
            EditText target = (EditText) findViewById(R.id.msg_resp_new);
            camButton = (ImageButton) findViewById(R.id.msg_resp_cam_button);
            sendButton = (ImageButton) findViewById(R.id.msg_resp_send_button);
            attachButton = (ImageButton) findViewById(R.id.msg_resp_att_button);
            target.setVisibility(View.GONE);
            camButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            attachButton.setVisibility(View.GONE);
        }
    }

    /**
     * Unregisters the two receivers registered in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(responseReceiver);
        unregisterReceiver(pictureReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cc__msg__response, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // exitRequested is a static flag on AppSession; onResume here finishes the activity
            // when it is set.
            case R.id.action_exit:
                AppSession.exitRequested = true;
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Builds a row's long-press menu. No menu is built for a position past the list or for a row
     * without a stored record. View Image needs a file name and a nonzero row status, Open
     * Document needs a file name and isDone, and Recall needs a sender equal to the current user
     * and bit 0x800 clear. Delete is always offered.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("Select The Action");
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int listPosition = info.position;
        // The placeholder row of an empty list stands for no message and has no menu.
        if (listPosition >= displayedMessages.size())
            return;
        ContentItem selectedItem = displayedMessages.get(listPosition);
        String msgKey = selectedItem.getTitle();
        MessageRecord currMessage = messageStore.getMessage(msgKey);
        // The ad row has no message record and no menu.
        if (currMessage == null)
            return;
        // getFromUid is compared with the current user key to decide on Recall.
        String fsender = currMessage.getFromUid();
        // recall is either 0 or 2048, since it masks a single bit.
        int recall = currMessage.getFlags()&0x800;
        String imgLoc = currMessage.getFileName();
        if ((imgLoc != null) && (selectedItem.getStatus()!=0))
            menu.add(0, v.getId(), 0, "View Image");
        if ((imgLoc != null)&& (selectedItem.isDone()))
            menu.add(0, v.getId(), 0, "Open Document");
        menu.add(0, v.getId(), 0, "Delete Message");
        if ((fsender.equals(accountHelper.getUserKey()))&&(recall != 2048))
            menu.add(0, v.getId(), 0, "Recall Message");
    }

}
