/*
 * Shows the sent messages of one school as a scrolling list and keeps it in step with the local
 * message store. The school and group ids come from the launching intent; onResume clears the list
 * and calls loadMessages for the newest page, and scrolling near the top calls loadOlderMessages,
 * which inserts an older page above the rows already shown. Two broadcast receivers append single
 * rows for messages that arrive in the current group. A long press offers viewing, opening,
 * deleting or recalling a message, and a tap opens the response screen or an ad. messageItems is
 * the list the adapter draws, so each change to it is followed by notifyDataSetChanged.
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

public class CC_Msg_Indv_List extends AppCompatActivity {
    
    /**
     * Taken from the intent's "gid" extra. The receivers use it only to drop broadcasts for other
     * groups, since the store queries filter on schoolId.
     */
    String groupId;
    String schoolId;
    DataStore messageStore;
    ListView listView;
    public Context appContext;
    public CC_Msg_Indv_List activity = null;
    /**
     * Rows in display order, oldest at the top. loadMessages may add one ad row at the end, the
     * receivers append after it, and loadOlderMessages inserts at the front.
     */
    public ArrayList<ListItem> messageItems = new ArrayList<>();
    MessageAdapter adapter;
    AppSession session;
    /**
     * Set while a page of older messages is being read, so a second scroll callback cannot start
     * another read before loadOlderMessages resets it.
     */
    boolean loadingOlder = false;
    /**
     * Set when the first visible row reaches 2 and cleared as soon as it leaves 2, so staying at
     * that row triggers one load, not one per callback.
     */
    boolean scrollBusy = false;
    /**
     * The default of 30 is replaced in loadMessages by session.getSchoolType(schoolId).
     */
    int accountType = 30;
    /**
     * The same string is the menu title and the value onContextItemSelected compares against, so
     * changing it in loadMessages changes both together.
     */
    String deleteLabel = "Delete Message Thread";

    /**
     * Handles "CC_FromPictureToActivity" broadcasts. The row caption is the record's attachment
     * name as stored, with no decryption, unlike messageReceiver.
     */
    private BroadcastReceiver pictureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String msg_id = intent.getStringExtra("cc_msgid");
            String short_uid = intent.getStringExtra("cc_sid");
            String short_gid = intent.getStringExtra("cc_gid");

            if (groupId.equals(short_gid)) {

                // If the store has no record yet, only a warning is logged and no row is added.
                MessageRecord tempPM = messageStore.getMessage(msg_id);

                if (tempPM != null) {
                    // The record's bodyKind is shown as the response total and status as the
                    // unread count.
                    Integer totalResponses = tempPM.bodyKind;
                    Integer unreadResponses = tempPM.status;

                    String txt_responses = "Responses: " + Integer.toString(totalResponses);
                    String txt_unread = "Unread: " + Integer.toString(unreadResponses);

                    long message_time_stamp = tempPM.getTimestamp();
                    Date dat = new Date(message_time_stamp);
                    // For example, a time of 14:07 on the fifth day of the third month of a year
                    // ending in 21 formats as "05/03/21 14:07".
                    String strDateFormat = "dd/MM/yy HH:mm";
                    DateFormat dateFormat = new SimpleDateFormat(strDateFormat);
                    String formattedDate = dateFormat.format(dat);

                    ListItem temp = new ListItem();
                    temp.setMessageId(msg_id);
                    temp.setCaption(tempPM.attachmentName);
                    temp.setTotalResponses(txt_responses);
                    temp.setUnreadResponses(txt_unread);
                    temp.setTimestamp(formattedDate);
                    // The new row goes to the end of the list, after the ad row when there is one.
                    messageItems.add(temp);
                    refreshAndScrollDown();

                } else {
                    LogConfig.warn(LogConfig.Module.MOD_MSG_INDV,"CC_Msg_Indv_List","For some reason, image msg is still not in DB");
                }

            }
        }
    };

    /**
     * Handles "CC_ThrToActivity" broadcasts for newly stored messages. The text is decrypted with
     * the message id only when getSize() is at most 1 and the attachment name is not blank; any
     * other case shows the update prompt.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String msg_id = intent.getStringExtra("bmsgid");
            String sender = intent.getStringExtra("bruid");
            String short_gid = intent.getStringExtra("bgid");

            if (groupId.equals(short_gid)) {

                MessageRecord tempPM = messageStore.getMessage(msg_id);

                if (tempPM != null) {

                    Integer totalResponses = tempPM.bodyKind;
                    Integer unreadResponses = tempPM.status;

                    String txt_responses = "Responses: " + Integer.toString(totalResponses);
                    String txt_unread = "Unread: " + Integer.toString(unreadResponses);

                    long message_time_stamp = tempPM.getTimestamp();
                    Date dat = new Date(message_time_stamp);
                    String strDateFormat = "dd/MM/yy HH:mm";
                    DateFormat dateFormat = new SimpleDateFormat(strDateFormat);
                    String formattedDate = dateFormat.format(dat);

                    String msgTxt = "";

                    ListItem temp = new ListItem();
                    temp.setMessageId(msg_id);
                    if(tempPM.getSize() <= 1) {
                        String attName = tempPM.attachmentName;
                        if (attName != null && !attName.trim().isEmpty()) {

                            try {
                                msgTxt = AppSession.decryptString(msg_id, tempPM.attachmentName);
                            } catch (Exception e) {
                                LogConfig.error(LogConfig.Module.MOD_MSG_INDV,"CC_Msg_Indv_List","Decrypt Exception");
                                // Here a decrypt failure drops the row entirely. The load methods
                                // show the update prompt instead.
                                return;
                            }
                        } else {
                            msgTxt = "This message was generated using a newer version of the app. Please update your app to the latest version to be able to read this message";
                        }
                    } else {
                        msgTxt = "This message was generated using a newer version of the app. Please update your app to the latest version to be able to read this message";
                    }

                    temp.setCaption(msgTxt);
                    temp.setTotalResponses(txt_responses);
                    temp.setUnreadResponses(txt_unread);
                    temp.setTimestamp(formattedDate);
                    messageItems.add(temp);
                    refreshAndScrollDown();

                } else {
                    LogConfig.warn(LogConfig.Module.MOD_MSG_INDV,"CC_Msg_Indv_List","For some reason, message is still not in DB");
                }

            }
        }
    };

    /**
     * Reads the ids, prepares the session, and fills messageItems with the first page for the
     * school. It calls listView.setSelection, so onCreate must have created listView before
     * onResume calls this.
     */
    public void loadMessages() {

        Intent in = getIntent();
        groupId = in.getStringExtra("gid");
        schoolId = in.getStringExtra("sid");

        appContext = getApplicationContext();
        session = AppSession.getInstance();
        session.initData(this);
        session.flushPending();
        // An ad priority of 10 switches the delete label. In onItemClick it also stops message rows
        // from opening the response screen.
        accountType = session.getSchoolType(schoolId);
        if(accountType == 10)
            deleteLabel = "Delete Message";

        messageStore = DataStore.getInstance(appContext);
        String myUserId = session.getUserKey();
        // A null, "0" or "CCTMPUID00" user key means no user is set up yet, and nothing is loaded.
        if (!(myUserId == null || "0".equals(myUserId) || myUserId.equals("CCTMPUID00"))) {

            // Offset 0 starts at the beginning of the store's ordering; loadOlderMessages makes
            // the same call with a nonzero offset.
            ArrayList<MessageRecord> msgs = messageStore.getMessages(128, 10, 0, "school_id", schoolId);
            if (msgs != null) {
                LogConfig.debug(LogConfig.Module.MOD_MSG_INDV,"CC_Msg_Indv_List","UID is " + myUserId + " and num pmsgs is " + msgs.size());
            } else {
                return;
            }

            for (int k = 0; k < msgs.size(); k++) {
                // Walks msgs backwards, so the rows end up in reverse of the store's order. With 3
                // records, k=0,1,2 gives i=2,1,0.
                int i = msgs.size() - k - 1;
                String encryptedText = msgs.get(i).getAttachmentName();
                String msg_id = msgs.get(i).getMessageId();
                Integer totalResponses = msgs.get(i).bodyKind;
                Integer unreadResponses = msgs.get(i).status;

                String txt_responses = "Responses: " + totalResponses.toString();
                String txt_unread = "Unread: " + unreadResponses.toString();

                long message_time_stamp = msgs.get(i).getTimestamp();
                Date dat = new Date(message_time_stamp);
                String strDateFormat = "dd/MM/yy HH:mm";
                DateFormat dateFormat = new SimpleDateFormat(strDateFormat);
                String formattedDate = dateFormat.format(dat);

                String msgTxt = "";

                ListItem temp = new ListItem();
                // Unlike the receiver and loadOlderMessages, there is no getSize() check here, and
                // a blank attachment name leaves the caption empty.
                if (encryptedText != null && !encryptedText.trim().isEmpty()) {

                    try {
                        msgTxt = AppSession.decryptString(msg_id, encryptedText);
                    } catch (Exception e) {
                        LogConfig.error(LogConfig.Module.MOD_MSG_INDV,"CC_Msg_Indv_List","Decrypt Exception");
                        // A message that cannot be decrypted shows the update prompt; the load
                        // goes on.
                        msgTxt = "This message was generated using a newer version of the app. Please update your app to the latest version to be able to read this message";
                    }
                }
                temp.setCaption(msgTxt);
                temp.setMessageId(msg_id);
                temp.setTotalResponses(txt_responses);
                temp.setUnreadResponses(txt_unread);
                temp.setTimestamp(formattedDate);
                messageItems.add(temp);
            }

            // The selection puts the row one before the last message at the top of the view. With
            // 10 messages, lastOne is 8; with an ad row at index 10 row 8 is selected, and without
            // one row 9 is selected.
            int lastOne = msgs.size() - 2;
            int flag = messageStore.getSchool(schoolId).getFlags();
            // An ad row is added only when bit 0x100 of the school's flags is clear and the store
            // has ads for the school.
            if ((flag & 0x100) == 0 && !messageStore.hasNoAdsForSchool(schoolId)) {

                ListItem ad = new ListItem();
                // The "ads" id marks this row. onItemClick branches on it, and onCreateContextMenu
                // gets no record for it.
                ad.setMessageId("ads");
                ad.setTimestamp("");
                messageItems.add(ad);
                listView.setSelection(lastOne) ;
            } else
                listView.setSelection(lastOne + 1) ;

        }
        else
            LogConfig.warn(LogConfig.Module.MOD_MSG_INDV,"CC_Msg_Indv_List","UID is not yet initialized and is 0");

    }

    /**
     * Acts on the menu title chosen in onCreateContextMenu. Each branch finds the row from the
     * menu's list position, then looks up the stored record by the row's message id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int index;
        String type;

        if (item.getTitle() == "View Image") {

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            index = info.position;
            ListItem curItem = messageItems.get(index);
            type = curItem.getMessageId();

            MessageRecord tempPM = messageStore.getMessage(type);
            final String picturePath = tempPM.getFileName();
            // Images are looked up by file name in the public Pictures directory and passed to a
            // viewer as a content URI with a read grant.
            final String fp = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + picturePath;
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            Uri data = AppSession.contentUri(getApplicationContext(), new File(fp));
            intent.setDataAndType(data, "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
            return true;

        } else if (item.getTitle() == "Open Document") {

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            index = info.position;
            ListItem curItem = messageItems.get(index);
            type = curItem.getMessageId();

            MessageRecord tempPM = messageStore.getMessage(type);
            try {

                // Documents are found through buildAttachmentPath. An IOException from building
                // the path shows a toast, and a missing viewer app shows a different toast.
                File file = new File(AppSession.buildAttachmentPath(false, tempPM.getFileName(), null));
                Intent intent = new Intent(Intent.ACTION_VIEW);

                intent.setDataAndType(AppSession.contentUri(getApplicationContext(), file), AppSession.getMimeType(file.getAbsolutePath()));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(appContext, "Can't open Document. Viewer not available", Toast.LENGTH_SHORT).show();
                    LogConfig.error(LogConfig.Module.MOD_MSG_INDV,"CC_Msg_Indv_List","File Viewer Exception" + e.toString());
                }

            } catch (IOException e) {
                Toast.makeText(appContext," Cannot open the file",Toast.LENGTH_SHORT).show();
            }

            return true;

        } else if (item.getTitle().equals(deleteLabel)) {

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            index = info.position;
            ListItem curItem = messageItems.get(index);
            MessageRecord tempPM = messageStore.getMessage(curItem.getMessageId());

            confirmDeleteThread(tempPM, curItem, index);
            return true;

        } else if (item.getTitle() == "Recall Message") {

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            index = info.position;
            ListItem curItem = messageItems.get(index);
            confirmRecall(curItem);
            return true;

        }
        return false;
    }

    /**
     * Asks for confirmation. On Yes it deletes the stored file, the attachments, the replies and
     * the message record, then removes the row at index. The file name is read from seldMsg, the
     * record fetched before the dialog, so deleting the record cannot affect it. index is the
     * position when the menu opened.
     */
    private void confirmDeleteThread(MessageRecord seldMsg, ListItem curItem, final int index) {

        new AlertDialog.Builder(this)
                .setMessage("Are you sure you want to delete the message thread including all associated responses?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String fn = seldMsg.getFileName();
                        try {
                            if (fn != null && !fn.isEmpty()) {
                                // Image files go through session.deleteImage; any other file is
                                // removed from its attachment path. A failure here is only logged,
                                // and the record deletion below still runs.
                                if (AppSession.isImageFile(fn))
                                    session.deleteImage(fn);
                                else {
                                    String dpath = AppSession.buildAttachmentPath(false, fn, null);
                                    File media_file = new File(dpath);
                                    if (dpath != null && media_file.exists()) media_file.delete();
                                    LogConfig.debug(LogConfig.Module.MOD_MSG_INDV, "CC_Msg_Indv_List", "Deleted  " + dpath);
                                }
                            }
                        } catch (Exception e) {
                            LogConfig.error(LogConfig.Module.MOD_MSG_INDV, "CC_Msg_Indv_List", "Delete could not find file" + e.toString());
                        }
                        session.deleteAttachments(curItem.getMessageId());
                        messageStore.deleteMessageReplies(curItem.getMessageId());
                        messageStore.deleteMessage(curItem.getMessageId());
                        messageItems.remove(index);
                        adapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();

    }

    /**
     * On Yes it sets flag 2048 on the original message, which hides the Recall option from then
     * on. It then rewrites that record as a new recall message, stores it and broadcasts it to the
     * connection.
     */
    private void confirmRecall(final ListItem curItem) {

        new AlertDialog.Builder(this)
                .setMessage("Are you sure you want to recall the message?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String atts;
                        String m_id;


                        messageStore.setMessageFlag(curItem.getMessageId(), 2048);
                        adapter.notifyDataSetChanged();
                        // The record is read after the flag is set, so it carries that flag until
                        // setFlags replaces the flags below.
                        MessageRecord tempPM = messageStore.getMessage(curItem.getMessageId());

                        String myUid = session.getUserKey();
                        // tempPM is rewritten as the recall record. Its title is an id built by
                        // appendTimestamp from the user key, and its attachment name holds the
                        // original message id encrypted under that id.
                        m_id = session.appendTimestamp(myUid);
                        atts = tempPM.getMessageId();
                        try {
                            atts = AppSession.encryptString(m_id, atts);
                        } catch (Exception e) {
                            LogConfig.error(LogConfig.Module.MOD_MSG_INDV_RESP, "CC_Indv_Msg_Response", "Encrypt Exception");
                            // On an encrypt failure the recall message is never stored or sent,
                            // but the flag set above stays.
                            return;
                        }

                        tempPM.setAttachmentName(atts);
                        tempPM.setMessageId(m_id);
                        tempPM.setSender("");
                        tempPM.setFlags(4112);
                        // The recall record gets the current time, no file and zero response and
                        // unread counts.
                        tempPM.timestamp = session.now();

                        tempPM.setFileName("");
                        tempPM.bodyKind = 0;
                        tempPM.status = 0;
                        messageStore.addMessage(tempPM);

                        // The record's key and kind are sent as the school and group ids.
                        sendConnectionBroadcast(m_id, tempPM.key, tempPM.kind);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();

    }

    /**
     * Sends the "CC_ToConnection" broadcast with the message, school and group ids under the same
     * extra names pictureReceiver reads.
     */
    private void sendConnectionBroadcast(String m_id, String schoolId, String groupId) {

        Intent intent = new Intent();
        intent.setAction("CC_ToConnection");
        intent.putExtra("cc_msgid", m_id);
        intent.putExtra("cc_sid", schoolId);
        intent.putExtra("cc_gid", groupId);
        sendBroadcast(intent);

    }

    /**
     * Builds the long-press menu for one row. Its titles must match those tested in
     * onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle("Select The Action");
        int index = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        // The placeholder row of an empty list stands for no message and has no menu.
        if (index >= messageItems.size())
            return;
        ListItem curItem = messageItems.get(index);
        String type = curItem.getMessageId();
        MessageRecord tempPM = messageStore.getMessage(type);
        // The ad row has no message record and no menu.
        if (tempPM == null)
            return;
        String sender = tempPM.getFromUid();
        int flag = tempPM.getFlags();
        // The result is either 0 or 2048, so the check below works only because 0x800 equals 2048.
        int isHidden = flag & 0x800;

        String fileName = tempPM.getFileName();
        // A row with a file can show both options: View Image when its download state is nonzero,
        // Open Document when it is downloaded.
        if (fileName != null && curItem.getDownloadState() != 0) {
            menu.add(0, v.getId(), 0, "View Image");
        }
        if (fileName != null && curItem.isDownloaded()) {
            menu.add(0, v.getId(), 0, "Open Document");
        }
        menu.add(0, v.getId(), 0, deleteLabel);

        // Only the sender can recall, and only while the message is not flagged as recalled.
        if (sender.equals(session.getUserKey()) && isHidden != 2048) {
            menu.add(0, v.getId(), 0, "Recall Message");
        }
    }

    /**
     * Posts a refresh to the UI thread and selects the last row, so a newly appended message comes
     * into view.
     */
    private void refreshAndScrollDown() {

        runOnUiThread(new Runnable() {
            public void run() {
                adapter.notifyDataSetChanged();
                listView.setSelection(adapter.getCount() - 1);
            }
        });

    }

    /**
     * Handles a tap on the row at indx. An ad with a URL opens it in a viewer; an ad without one
     * opens its attachment file if it has one. A message row clears bit 1 of the message's flags,
     * then opens the response screen unless accountType is 10.
     */
    public void onItemClick(int indx)
    {

        Intent intent;
        ListItem curItem = messageItems.get(indx);
        String type = curItem.getMessageId();

        if(type.equals("ads")) {

            int ad_id = curItem.getFlag();
            AdItem tempAd = messageStore.getAd(ad_id);
            String addr = tempAd.getUrl();
            String fil = tempAd.getFileName();

            if (addr.equals("")) {
                if (!fil.equals("")) {
                    session.openAttachment(getApplicationContext(),fil);
                }
                return;
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(addr));
            }
        } else {

            messageStore.clearMessageFlag(type, 1);
            if (accountType == 10)
                return;
            intent = new Intent(getBaseContext(), CC_Indv_Msg_Response.class);
            intent.putExtra("pmsg_id", type);
            intent.putExtra("sid", schoolId);
            intent.putExtra("gid", groupId);
        }
        startActivity(intent);
    }

    /**
     * Creates the list and adapter before onResume runs loadMessages. It registers both receivers,
     * which onDestroy unregisters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cc__msg__indv__list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        activity = this;
        setTitle("  Sent Messages");

        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setLogo(R.drawable.logo_gim_ab);
        mActionBar.setDisplayUseLogoEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);

        if (messageReceiver != null) {
            IntentFilter intFilter = new IntentFilter("CC_ThrToActivity");
            registerReceiver(messageReceiver, intFilter);
        }
        if (pictureReceiver != null) {
            IntentFilter intFilter = new IntentFilter("CC_FromPictureToActivity");
            registerReceiver(pictureReceiver, intFilter);
        }

        Resources res = getResources();

        listView = (ListView) findViewById(R.id.msg_indv_list);
        adapter = new MessageAdapter(activity, messageItems, res);
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Reaching row 2 starts one load. Scrolling away clears scrollBusy so that the
                // next arrival at row 2 can load again.
                if(scrollBusy && firstVisibleItem != 2)
                    scrollBusy = false;

                if (firstVisibleItem == 2 && totalItemCount != 0) {
                    if(!scrollBusy) {
                        scrollBusy = true;
                        if(!loadingOlder) {
                            loadingOlder = true;
                            // The current total item count, less the ad row, which is no stored
                            // message, is what getMessages receives as its third argument;
                            // loadMessages passes 0 in that place.
                            int offset = totalItemCount;
                            for (ListItem item : messageItems)
                                if ("ads".equals(item.getMessageId())) offset--;
                            loadOlderMessages(offset);
                        }
                    }
                }
            }
        });

        registerForContextMenu(listView);

    }

    /**
     * Reads the page after offset and inserts it above the existing rows, with its records in the
     * same reversed order loadMessages uses. loadingOlder is cleared on every path.
     */
    private void loadOlderMessages(int offset) {

        String myUserId = session.getUserKey();
        if (!(myUserId == null || "0".equals(myUserId) || myUserId.equals("CCTMPUID00"))) {

            final ArrayList<MessageRecord> msgs = messageStore.getMessages(128, 10, offset, "school_id", schoolId);
            if (msgs == null)  {
                loadingOlder = false;
                return;
            }

            LogConfig.debug(LogConfig.Module.MOD_MSG_INDV,"CC_Msg_Indv_List","additems: UID is " + myUserId + " and GID is: " + groupId + " and num msgs is " + msgs.size());

            for (int k = 0; k < msgs.size(); k++) {
                int i = msgs.size() - k - 1;
                String encryptedText = msgs.get(i).getAttachmentName();
                String msg_id = msgs.get(i).getMessageId();
                Integer totalResponses = msgs.get(i).bodyKind;
                Integer unreadResponses = msgs.get(i).status;

                String txt_responses = "Responses: " + totalResponses.toString();
                String txt_unread = "Unread: " + unreadResponses.toString();

                long message_time_stamp = msgs.get(i).getTimestamp();
                Date dat = new Date(message_time_stamp);
                String strDateFormat = "dd/MM/yy HH:mm";
                DateFormat dateFormat = new SimpleDateFormat(strDateFormat);
                String formattedDate = dateFormat.format(dat);

                String msgTxt = "";

                ListItem temp = new ListItem();
                // The getSize() limit applies here as in messageReceiver. A blank name or a larger
                // size shows the update prompt.
                if(msgs.get(i).getSize() <= 1 && encryptedText != null && !encryptedText.trim().isEmpty()) {

                    try {
                        msgTxt = AppSession.decryptString(msg_id, encryptedText);
                    } catch (Exception e) {
                        LogConfig.error(LogConfig.Module.MOD_MSG_INDV,"CC_Msg_Indv_List","Decrypt Exception");
                        // A message that cannot be decrypted shows the update prompt; the page
                        // goes on.
                        msgTxt = "This message was generated using a newer version of the app. Please update your app to the latest version to be able to read this message";
                    }
                } else {
                    msgTxt = "This message was generated using a newer version of the app. Please update your app to the latest version to be able to read this message";
                }

                temp.setCaption(msgTxt);
                temp.setMessageId(msg_id);
                temp.setTotalResponses(txt_responses);
                temp.setUnreadResponses(txt_unread);
                temp.setTimestamp(formattedDate);
                // Inserting at k keeps the page in order at the top. With 3 records, msgs[2] goes
                // to 0, msgs[1] to 1 and msgs[0] to 2, and the old rows shift down by 3.
                messageItems.add(k, temp);
            }

            final int a = msgs.size();
            runOnUiThread(new Runnable() {
                public void run() {
                    adapter.notifyDataSetChanged();
                    // The row that was at position 2 before the insert is now at a + 2, so
                    // selecting it keeps the view near where the user was.
                    listView.setSelection(a + 2);
                }
            });

        }
        loadingOlder = false;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cc__msg__indv__list, menu);
        return true;
    }

    /**
     * Unregisters the receivers that onCreate registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(messageReceiver);
        unregisterReceiver(pictureReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            // The menu's exit action sets the same flag as CC_Parent's back button.
            case R.id.action_exit:
                // Screens that check exitRequested in onResume, this one and
                // CC_Parent, finish as soon as they resume.
                AppSession.exitRequested = true;
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Rebuilds the whole list on each resume, so counts changed on the response screen show on
     * return. If an exit was requested, it finishes without loading.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(AppSession.exitRequested) finish();
        else {
            messageItems.clear();
            listView.invalidate();
            loadMessages();
            adapter.notifyDataSetChanged();
        }
    }

}
