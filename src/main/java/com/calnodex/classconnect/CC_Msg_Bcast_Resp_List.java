/*
 * Lists the responses to one broadcast message and lets the user open, delete or recall them.
 * onCreate registers a receiver, wires the adapter to the shared responses list and calls
 * loadMessages. loadMessages reads the parent id from the launching intent, decrypts the parent
 * body into a short title and fills the list with the latest ten replies, plus an optional ads
 * row. Later rows come from two paths: the receiver appends each new reply, and scrolling near the
 * top prepends older pages through loadOlderMessages. Context menu actions end in confirmDelete or
 * confirmRecall, which change the DataStore and the list together.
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
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnodex.classconnect.LogConfig.Module;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CC_Msg_Bcast_Resp_List extends AppCompatActivity {

    /**
     * Set in onCreate to this same instance; nothing else in the class reads it.
     */
    public CC_Msg_Bcast_Resp_List activity = null;

    ListView responseList;

    /**
     * Backing list handed to the adapter in onCreate, so every add or remove here must be followed
     * by notifyDataSetChanged. Each row reuses DownloadState fields: url holds the message id (or
     * "ads" for the ad row), path the decrypted text, filename the formatted time and thumbnail
     * the responder uid.
     */
    public ArrayList<DownloadState> responses = new ArrayList<>();

    MessageBroadcastResponseAdapter adapter;
    public Context appContext;
    DataStore messageDb;

    /*
        This receiver is invoked to process a new broadcast response
     */
    private BroadcastReceiver responseReceiver = new BroadcastReceiver() {

        // Adds a row only when the broadcast's bruid matches the signed-in user key and the stored
        // record's sender equals parentMsgId. Replies keep their parent's id in the sender field,
        // so this filter drops replies to other threads.
        @Override
        public void onReceive(Context context, Intent intent) {

            String msgId = intent.getStringExtra("bmsgid");
            String student = intent.getStringExtra("bruid");
            String group = intent.getStringExtra("bgid");

            if (userId.equals(student))
            {
                MessageRecord rec;
                // The record is looked up by id from the DataStore; if the broadcast arrives
                // before the row is stored, the warning below is logged and nothing is shown.
                rec = messageDb.getMessage(msgId);

                if (rec != null) {

                    if (parentMsgId.equals(rec.getSender())) {
                        long messageTime = rec.getTimestamp();

                        Date mDate;
                        mDate = new Date(messageTime);

                        /*
                            Format of Data stamp is: DD/MM/YY HH:MM
                         */
                        SimpleDateFormat simpleDate = new SimpleDateFormat("dd/MM/yy HH:mm");
                        String strDate = simpleDate.format(mDate);
                        responderUid = rec.preview;

                        DownloadState newResponse = new DownloadState();
                        newResponse.setUrl(msgId);

                        String msgTxt;
                        // A size above 1 gets the update notice instead of decrypted text, the
                        // same test loadOlderMessages makes.
                        if (rec.getSize() > 1)
                            msgTxt = "This message was generated using a newer version of the app." +
                                    " Please update your app to the latest version to be able to read this message";
                        else {
                            String aName = rec.attachmentName;
                            if (aName != null && !aName.trim().isEmpty()) {
                                try {
                                    // The message id is the decryption key for its own encrypted
                                    // body held in attachmentName.
                                    msgTxt = AppSession.decryptString(msgId, rec.attachmentName);
                                } catch (Exception ex) {
                                    LogConfig.error(Module.MOD_MSG_BCAST_RESP, "CC_Msg_Bcast_Resp_List", "Decrypt Exception");
                                    // Unlike the list loaders, a failed decrypt here drops the
                                    // reply entirely instead of showing the update notice.
                                    return;
                                }
                            } else
                                msgTxt = "This message was generated using a newer version of the app." +
                                        " Please update your app to the latest version to be able to read this message";
                        }

                        newResponse.setPath(msgTxt);
                        newResponse.setFilename(strDate);
                        newResponse.setThumbnail(responderUid);

                        // Appended at the end, after any ad row already in the list; refreshList
                        // then scrolls to the last row.
                        responses.add(newResponse);

                        refreshList();
                    }
                } else LogConfig.warn(Module.MOD_MSG_BCAST_RESP, "CC_MsgBcastRespList", "For some reason, message is still not in DB");
            }
        }
    };

    /**
     * The signed-in user key, copied in loadMessages; the receiver compares bruid against it.
     */
    String userId;
    AppSession session;
    TextView threadText;
    CharSequence threadTitle;
    MessageRecord parentMessage;
    /**
     * parentMsgId comes from the pmsg_id extra and identifies the thread; schoolId selects the
     * school whose flags and ads decide the ad row.
     */
    String parentMsgId, schoolId;
    /**
     * isLoading blocks a second page load while one is running; loadRequested latches so one
     * arrival at the third row triggers at most one load.
     */
    boolean isLoading = false;
    boolean loadRequested = false;
    /**
     * Scratch field overwritten for each row built; it only carries the current record's preview
     * value into setThumbnail.
     */
    String responderUid = "";

    /**
     * Loads up to ten replies starting offset rows into the thread and inserts them ahead of the
     * rows already shown. isLoading is cleared at the end on every path, including an invalid user
     * key or a null result, so the next scroll to the top can load again.
     */
    private void loadOlderMessages(int offset) {
        String UID = session.getUserKey();
        if (UID != null && !UID.equals("0") && !UID.equals("CCTMPUID00")) {
            // Refreshes parentMessage from the DataStore; the loop below does not use it.
            parentMessage = messageDb.getMessage(parentMsgId);
            ArrayList<MessageRecord> messages = messageDb.getRepliesForMessage(parentMsgId, 10, offset);
            if (messages != null) {
                LogConfig.info(Module.MOD_MSG_BCAST_RESP, "CC_MsgBcastRespList", "UID is " + UID + " and num msgs is " +
                        messages.size());
                String content = "";
                for (int i = 0; i < messages.size(); i++) {
                    // Walks the batch backwards while inserting at slot i. For a batch of three,
                    // i=0 puts element 2 in slot 0, i=1 puts element 1 in slot 1 and i=2 puts
                    // element 0 in slot 2, so the batch lands reversed and ahead of all earlier
                    // rows.
                    int index = messages.size() - i - 1;
                    String encAttachment = messages.get(index).getAttachmentName();
                    String encId = messages.get(index).getMessageId();
                    long messageTime = messages.get(index).getTimestamp();
                    Date mDate = new Date(messageTime);
                    SimpleDateFormat simpleDate = new SimpleDateFormat("dd/MM/yy HH:mm");
                    String strDate = simpleDate.format(mDate);
                    DownloadState thisDownload = new DownloadState();
                    responderUid = messages.get(index).preview;

                    // Text is decrypted only for records of size 1 or less with a non-blank body;
                    // everything else, and any decrypt failure, shows the update notice.
                    if (messages.get(index).getSize() <= 1 && encAttachment != null && !encAttachment.trim().isEmpty())
                    {
                        try {
                            content = AppSession.decryptString(encId, encAttachment);
                        } catch (Exception ex) {
                            LogConfig.error(Module.MOD_MSG_BCAST_RESP, "CC_Msg_Bcast_Resp_List", "Decrypt Exception");
                            content = "This message was generated using a newer version of the app. Please update your app to the latest version to be able to read this message";
                        }
                    }
                    else
                        content = "This message was generated using a newer version of the app." +
                                " Please update your app to the latest version to be able to read this message";

                    thisDownload.setPath(content);
                    thisDownload.setUrl(encId);
                    thisDownload.setFilename(strDate);
                    thisDownload.setThumbnail(responderUid);

                    responses.add(i, thisDownload);
                }
                // The load fires when row 2 is at the top; after n rows are inserted above it,
                // that row is at n+2, so selecting it keeps the user's place. With ten new rows
                // the view jumps to row 12.
                final int selection = messages.size() + 2;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                        responseList.setSelection(selection);
                    }
                });
            }
        }
        isLoading = false;
    }

    /**
     * Shows a newly appended reply by redrawing and selecting the last row; it runs through
     * runOnUiThread so the adapter is only touched on the UI thread.
     */
    private void refreshList() {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                responseList.setSelection(adapter.getCount() - 1);
            }
        });
    }



    /**
     * Asks before deleting one reply. On Yes it removes the attached file, lowers the parent's
     * counters, deletes the record and removes row position from the list. position is the row
     * index captured when the menu opened.
     */
    private void confirmDelete(final MessageRecord msg, final DownloadState download, final int position) {
        new AlertDialog.Builder(this)
                .setMessage("Are you sure you want to delete the message?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String fName = msg.getFileName();
                        if (fName != null && !fName.isEmpty()) {
                            try {
                                // Image attachments go through the session's image deletion; other
                                // files are located with buildAttachmentPath and deleted directly.
                                // Any exception is logged and the record deletion below still
                                // runs.
                                if(session.isImageFile(fName))
                                {
                                    session.deleteImage(fName);
                                }
                                else {
                                    String path = session.buildAttachmentPath(session.isImageFile(fName), fName, null);
                                    if (path != null) {
                                        File newFile = new File(path);
                                        if (newFile.exists())
                                            newFile.delete();
                                        LogConfig.info(Module.MOD_MSG_BCAST_RESP, "CC_Msg_Bcast_Resp_List", "Deleted  " + path);
                                    }
                                }
                            } catch (Exception e) {
                                LogConfig.error(Module.MOD_MSG_BCAST_RESP, "CC_Msg_Bcast_Resp_List", "Delete could not find file" + e.toString());
                            }
                        }

                        // The reply's sender field holds the parent message id, used here to find
                        // the thread record whose counters change.
                        String parentKey = msg.getSender();
                        MessageRecord parentRecord = messageDb.getMessage(parentKey);
                        if (parentRecord != null) {
                            // On the parent record bodyKind carries the response count and status
                            // the unread count; both are read, lowered by one and written back
                            // under the column names used below.
                            int responseCount = parentRecord.bodyKind;
                            int unreadResp = parentRecord.status;

                            responseCount--;
                            unreadResp--;

                            // The response count is always lowered, but the unread count is
                            // written only when the deleted reply still had its unread bit set.
                            messageDb.updateMessageInt(parentKey, "num_responses", responseCount);
                            int flags = msg.getFlags();
                            // bit 1 marks an unread response
                            if ((flags & 1) > 0) {
                                messageDb.updateMessageInt(parentKey, "num_unread_responses", unreadResp);
                            }
                        }
                        // download.getUrl() is the same id the record was fetched by, so the
                        // DataStore row and the list row leave together.
                        messageDb.deleteMessage(download.getUrl());
                        responses.remove(position);
                        adapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                })
                .show();
    }

    /**
     * Asks before recalling a reply the user sent. On Yes the original is flagged as recalled,
     * then a new record is stored whose encrypted body is the recalled message's id, and the
     * connection side is told to send it.
     */
    private void confirmRecall(final DownloadState download) {
        new AlertDialog.Builder(this)
                .setMessage("Are you sure you want to recall the message?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // 2048 marks the message as recalled
                        messageDb.setMessageFlag(download.getUrl(), 2048);
                        // The list is redrawn right after the flag is written, before the recall
                        // message exists.
                        adapter.notifyDataSetChanged();

                        MessageRecord origRecord = messageDb.getMessage(download.getUrl());

                        String userid = session.getUserKey();

                        // The new message id is the user key with a timestamp appended; it is also
                        // the key used to encrypt the body.
                        String newId = session.appendTimestamp(userid);
                        String bodyText = origRecord.getMessageId();
                        String cnt = "";
                        try {
                            cnt = AppSession.encryptString(newId, bodyText);
                        } catch (Exception ex) {
                            LogConfig.error(Module.MOD_MSG_INDV_RESP, "CC_Indv_Msg_Response", "Encrypt Exception");
                            // Returns before anything new is stored or sent; the recalled flag set
                            // above stays.
                            return;
                        }

                        // The same record object is reused as the recall message: new id and body,
                        // no sender or file, the given flags, the current time and both counters
                        // reset to zero, then stored as a new row.
                        origRecord.setAttachmentName(cnt);
                        origRecord.setMessageId(newId);
                        origRecord.setSender("");
                        // individual message carrying a recall
                        origRecord.setFlags(4112);
                        origRecord.timestamp = session.now();
                        origRecord.setFileName("");
                        origRecord.bodyKind = 0;
                        origRecord.status = 0;
                        messageDb.addMessage(origRecord);

                        // The recipient and group are taken from the original record's key and
                        // category fields.
                        sendConnectionBroadcast(newId, origRecord.key, origRecord.category);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                })
                .show();
    }

    /**
     * Sends an app-wide broadcast with action CC_ToConnection carrying the new message id,
     * recipient and group under the cc_ extras.
     */
    private void sendConnectionBroadcast(String newMsgKey, String suid, String gid)
    {
        Intent intent = new Intent();
        intent.setAction("CC_ToConnection");
        intent.putExtra("cc_msgid", newMsgKey);
        intent.putExtra("cc_sid", suid);
        intent.putExtra("cc_gid", gid);
        sendBroadcast(intent);
    }

    /**
     * Opens the attachment of the record with id response in an external viewer. A missing file
     * does nothing; a missing viewer or an IOException from building the path or URI shows a
     * toast.
     */
    public void openDocument(String response)
    {
        MessageRecord origRecord = messageDb.getMessage(response);
        String fName = origRecord.getFileName();
        if (fName != null && !fName.isEmpty()) {

            try {
                String path = session.buildAttachmentPath(session.isImageFile(fName), fName,null);
                File file = new File(path);

                if (file.exists()) {
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    // The file is shared as a content URI with read permission granted, and the
                    // MIME type is looked up from the file's path.
                    viewIntent.setDataAndType(AppSession.contentUri(getApplicationContext(), file), session.getMimeType(file.getAbsolutePath()));
                    viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        startActivity(viewIntent);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(appContext, "Can't open Document. Viewer not available", Toast.LENGTH_SHORT).show();
                        LogConfig.error(Module.MOD_MSG_RESP, "CC_Msg_Bcast_Resp", "File Viewer Exception" + ex.toString());
                    }
                }
            }
            catch (IOException e) {
                Toast.makeText(appContext, " Cannot open the file", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Handles a tap on row position. The ad row opens either the ad's link or its content file; a
     * reply opens its attachment only when the row's state is 1 or it reports finished.
     */
    public void openResponse(int position)
    {
        DownloadState download = responses.get(position);
        String response = download.getUrl();

        if (response.equals("ads")) {
            // On the ad row the size field holds the index used to fetch the ad.
            int pos = download.getSize();
            AdItem ad = messageDb.getAd(pos);
            String url = ad.getUrl();
            String document = ad.getContentFile();

            // An empty link means the ad opens its content file, and only if that name is not
            // empty; otherwise the link goes to any app that can view it.
            if (url.equals("")) {
                if(!document.equals(""))
                  session.openAttachment(getApplicationContext(), document);
            }
            else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
            return;
        }

        // Reply rows are looked up by message id; a reply without a file name does nothing on tap.
        MessageRecord origRecord = messageDb.getMessage(response);

        String fName = origRecord.getFileName();
        if (fName != null && !fName.isEmpty()) {
            if (download.getState() == 1 || download.isFinished()) {
                try {
                    String path = session.buildAttachmentPath(session.isImageFile(fName), fName,null);
                    File file = new File(path);

                    if (file.exists()) {
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                        viewIntent.setDataAndType(AppSession.contentUri(getApplicationContext(), file), session.getMimeType(file.getAbsolutePath()));
                        viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            startActivity(viewIntent);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(appContext, "Can't open Document. Viewer not available", Toast.LENGTH_SHORT).show();
                            LogConfig.error(Module.MOD_MSG_RESP, "CC_Msg_Bcast_Resp", "File Viewer Exception" + ex.toString());
                        }
                    }
                }
                catch (IOException e) {
                    Toast.makeText(appContext, " Cannot open the file", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Reads the thread parameters from the launching intent, binds the session and DataStore, sets
     * threadTitle and fills responses with the first page. onCreate must have created responseList
     * before this call, since it sets the selection; an unset user key only logs a warning and
     * leaves the list empty.
     */
    public void loadMessages()
    {
        Intent intent = getIntent();
        parentMsgId = intent.getStringExtra("pmsg_id");
        schoolId = intent.getStringExtra("sid");
        String group = intent.getStringExtra("gid");

        appContext = getApplicationContext();
        session = AppSession.getInstance();
        session.initData(this);
        messageDb = DataStore.getInstance(appContext);

        String UID = session.getUserKey();
        userId = UID;

        if (UID != null && !UID.equals("0") && !UID.equals("CCTMPUID00")) {
            parentMessage = messageDb.getMessage(parentMsgId);
            String threadBody = "";
            String encThread = parentMessage.getAttachmentName();
            if (encThread != null && !encThread.trim().isEmpty()) {
                try {
                    threadBody = AppSession.decryptString(parentMsgId,encThread);
                } catch (Exception ex) {
                    LogConfig.error(Module.MOD_MSG_BCAST_RESP, "CC_Msg_Bcast_Resp_List", "Decrypt Exception");
                    // A failed decrypt of the parent body returns with threadTitle unset and no
                    // rows loaded.
                    return;
                }
            }

            // Titles longer than 30 characters are cut to 30 and get "..." added, so a
            // 45-character body shows as 33 characters; one of exactly 30 is kept whole.
            int len = threadBody.length();
            if(len > 30) {
                threadTitle = threadBody.substring(0, 30);
                threadTitle = threadTitle + "...";
            }
            else {
                threadTitle = threadBody;
            }

            // First page: up to ten replies from offset 0, added in reverse order so the last
            // element of the result becomes the top row.
            ArrayList<MessageRecord> messages = messageDb.getRepliesForMessage(parentMsgId, 10,0);
            if(messages != null)
            {
                LogConfig.info(Module.MOD_MSG_BCAST_RESP, "CC_MsgBcastRespList", "UID is " + UID + " and num msgs is " +
                        messages.size());
                String content = "";
                for(int i = 0; i < messages.size(); i++)
                {
                    int index = messages.size() - i - 1;
                    String encAttachment = messages.get(index).getAttachmentName();
                    String encId = messages.get(index).getMessageId();
                    responderUid = messages.get(index).preview;
                    long messageTime = messages.get(index).getTimestamp();
                    Date mDate = new Date(messageTime);
                    /*
                        Format of Data stamp is: DD/MM/YY HH:MM
                     */
                    SimpleDateFormat simpleDate = new SimpleDateFormat("dd/MM/yy HH:mm");
                    String strDate = simpleDate.format(mDate);
                    DownloadState thisDownload = new DownloadState();
                    // Unlike the other two loaders, this one does not check the record size, and a
                    // blank body gives an empty row text rather than the update notice.
                    if(encAttachment != null && !encAttachment.trim().isEmpty()) {
                        try {
                            content = AppSession.decryptString(encId,encAttachment);
                        } catch (Exception ex) {
                            LogConfig.error(Module.MOD_MSG_BCAST_RESP, "CC_Msg_Bcast_Resp_List", "Decrypt Exception");
                            content = "This message was generated using a newer version of the app. Please update your app to the latest version to be able to read this message";
                        }
                    }
                    else
                        content = "";

                    thisDownload.setPath(content);
                    thisDownload.setUrl(encId);
                    thisDownload.setFilename(strDate);
                    thisDownload.setThumbnail(responderUid);

                    responses.add(thisDownload);
                }

                int sFlags = messageDb.getSchool(schoolId).getFlags();
                // The ad row is added only when school flag 0x100 is clear and the DataStore
                // reports ads for this school. Its url is "ads", which openResponse and the
                // context menu treat specially.
                if ((sFlags & 0x100) == 0 && !messageDb.hasNoAdsForSchool(schoolId)) {
                    DownloadState adDownload = new DownloadState();
                    adDownload.setUrl("ads");
                    adDownload.setFilename("");
                    responses.add(adDownload);
                    // Selection is based on the reply count: with ten replies and an ad row it
                    // selects row 8, without an ad row row 9, the last reply.
                    responseList.setSelection(messages.size() - 2);
                }
                else responseList.setSelection(messages.size() - 1);
            }
        }
        else
        {
            LogConfig.warn(Module.MOD_MSG_BCAST_RESP, "CC_MsgBcastRespList", "UID is not yet initialized and is 0");
        }
    }

    /**
     * Dispatches on the item title set in onCreateContextMenu and returns true for the four known
     * actions; any other item returns false so the system may continue handling it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem aItem)
    {
        if (aItem.getTitle()=="View Image")
        {
            AdapterContextMenuInfo info = (AdapterContextMenuInfo) aItem.getMenuInfo();
            int index = info.position;
            DownloadState response = responses.get(index);

            String response_url = response.getUrl();
            MessageRecord origRecord = messageDb.getMessage(response_url);
            String fName = origRecord.getFileName();
            // Images are looked up by file name directly in the shared Pictures folder, not
            // through buildAttachmentPath.
            final String imagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + fName;
            Intent imageIntent = new Intent();
            imageIntent.setAction(Intent.ACTION_VIEW);
            imageIntent.setDataAndType(AppSession.contentUri(getApplicationContext(), new File(imagePath)), "image/*");
            imageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(imageIntent);
        }

        else if (aItem.getTitle() == "Open Document")
        {
            AdapterContextMenuInfo info = (AdapterContextMenuInfo) aItem.getMenuInfo();
            int index = info.position;
            DownloadState response = responses.get(index);
            String response_url = response.getUrl();
            MessageRecord origRecord = messageDb.getMessage(response_url);

            try {
                // Builds a non-image attachment path regardless of the file's type and opens it
                // without checking that it exists.
                String path = session.buildAttachmentPath(false, origRecord.getFileName(),null);
                File file = new File(path);
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(AppSession.contentUri(getApplicationContext(), file), session.getMimeType(file.getAbsolutePath()));
                viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivity(viewIntent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(appContext, "Can't open Document. Viewer not available", Toast.LENGTH_SHORT).show();
                    LogConfig.error(Module.MOD_MSG_BCAST_RESP, "CC_Msg_Bcast_Resp_List", "File Viewer Exception" + ex.toString());
                }
            }
            catch (IOException e) {
                Toast.makeText(appContext, " Cannot open the file", Toast.LENGTH_SHORT).show();
            }
        }
        else if (aItem.getTitle() == "Delete Message")
        {
            AdapterContextMenuInfo info = (AdapterContextMenuInfo) aItem.getMenuInfo();
            int index = info.position;
            DownloadState download = responses.get(index);

            String response_url = download.getUrl();
            MessageRecord origRecord = messageDb.getMessage(response_url);
            // The record is fetched here so confirmDelete can reach its file name, flags and
            // parent id.
            confirmDelete(origRecord, download, index);
        }
        else if (aItem.getTitle() == "Recall Message")
        {
            AdapterContextMenuInfo info = (AdapterContextMenuInfo) aItem.getMenuInfo();
            int index = info.position;
            DownloadState download = responses.get(index);
            confirmRecall(download);
        }
        else return false;
        return true;
    }

    /**
     * The order matters: the adapter and list are set before loadMessages, which selects rows, and
     * the title view is filled only after loadMessages has set threadTitle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cc__msg__bcast__resp__list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        setTitle("  Responses");
        ActionBar bar = getSupportActionBar();
        bar.setLogo(R.drawable.logo_gim_ab);
        bar.setDisplayUseLogoEnabled(true);
        bar.setDisplayShowHomeEnabled(true);

        this.activity = CC_Msg_Bcast_Resp_List.this;

        if(responseReceiver !=  null)
        {
            IntentFilter filter = new IntentFilter ("CC_RespToActivity");
            // Live replies arrive through CC_RespToActivity broadcasts; onDestroy unregisters this
            // receiver.
            registerReceiver(responseReceiver, filter);
        }

        Resources resources = getResources();
        responseList = (ListView) findViewById(R.id.msg_bcast_resp_list);
        // The adapter is given the same responses list, so changes to that list appear once
        // notifyDataSetChanged runs.
        adapter = new MessageBroadcastResponseAdapter(CC_Msg_Bcast_Resp_List.this, responses, resources);
        responseList.setAdapter(adapter);
        loadMessages();
        threadText = (TextView) findViewById(R.id.msg_bcast_resp_thr);
        threadText.setText(threadTitle);

        responseList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // older responses are loaded once when the list reaches the third item from the top
                if (loadRequested) {
                    // Leaving row 2 rearms the latch, so the next arrival at row 2 may load
                    // another page.
                    if (firstVisibleItem != 2) {
                        loadRequested = false;
                    }
                }
                if (firstVisibleItem == 2 && totalItemCount != 0) {
                    if (!loadRequested) {
                        loadRequested =  true;;
                        if(!isLoading) {
                            isLoading = true;
                            // totalItemCount is the offset into the replies, so rows already in
                            // the list are skipped. The ads row is no reply and is left out.
                            int offset = totalItemCount;
                            // With ten replies and an ad row, totalItemCount is 11 and the offset
                            // becomes 10, so the next page starts after the ten replies already
                            // shown.
                            for (DownloadState item : responses)
                                if ("ads".equals(item.getUrl())) offset--;
                            loadOlderMessages(offset);
                        }
                    }
                }
            }
        });

        registerForContextMenu(responseList);
    }

    /**
     * Builds the long-press menu for one reply. Delete is always offered; View Image needs a file
     * name and a nonzero state; Open Document needs a file name and a finished row; Recall is
     * offered only on the user's own replies that are not yet recalled.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("Select The Action");

        AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
        int index = info.position;
        // The placeholder row of an empty list stands for no message and has no menu.
        if (index >= responses.size())
            return;
        DownloadState response = responses.get(index);

        String response_url = response.getUrl();
        MessageRecord origRecord = messageDb.getMessage(response_url);
        // The ad row has no message record and no menu.
        if (origRecord == null)
            return;
        // The from uid is compared with the signed-in user key below to decide whether Recall is
        // offered.
        String category = origRecord.getFromUid();
        // 0x800 is the recalled flag
        int flags = origRecord.getFlags() & 0x800;

        String fName = origRecord.getFileName();
        if(fName != null && response.getState() != 0)
            menu.add(0, v.getId(), 0, "View Image");
        if(fName != null && response.isFinished())
            menu.add(0, v.getId(), 0, "Open Document");
        menu.add(0, v.getId(), 0, "Delete Message");
        String sendUid = session.getUserKey();
        if(category.equals(sendUid) && flags != 2048)
            menu.add(0, v.getId(), 0, "Recall Message");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cc__msg__bcast__resp__list, menu);
        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registration in onCreate so no broadcast reaches this finished activity.
        unregisterReceiver(responseReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_exit) {
            // Leaving by the exit item sets the session exitRequested flag before finishing.
            AppSession.exitRequested = true;
            finish();
            return true;
        }

        // Any other item is left to the superclass handling.
        return super.onOptionsItemSelected(item);
    }
}
