/*
 * Builds the rows of a message-response list from ContentItem entries, using each item's title as
 * the key for a DataStore message lookup, or showing one shared sponsored-ad row when the title is
 * "ads". getView chooses how an attachment is shown: pictures come from the public Pictures folder
 * (the full file first, then a "T"-prefixed thumbnail), and other documents come from the path
 * AppSession.buildAttachmentPath returns. Tapping an attachment that is not yet on disk calls
 * downloadFile or downloadPicture. Their async callbacks set the shared downloadState field, while
 * a worker thread polls it and then updates the row on the UI thread. Fields such as pendingItem,
 * fileName, recipientId, baseUrl and responseHolder are adapter-wide state, written by the latest
 * bind or click and read by those threads and callbacks.
 */
package com.calnodex.classconnect;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.Header;

/**
 * Implements View.OnClickListener, but its own onClick is empty. Row taps go through
 * ItemClickListener, and attachment taps go through anonymous listeners created in getView.
 */
public class ResponseListAdapter extends BaseAdapter implements View.OnClickListener {


    /**
     * Static, so every adapter built replaces it for all instances; it is only used to inflate
     * rows.
     */
    private static LayoutInflater inflater = null;
    /**
     * Holder of the response row bound most recently by getView. The UI-thread runnables posted
     * after a download write their results into its views.
     */
    ViewHolder responseHolder;
    /**
     * Holder for the single adTemplateView, built once in the constructor and refilled whenever an
     * ad row is bound.
     */
    ViewHolder adHolder;
    DataStore messageStore;
    /**
     * Download progress shared by both download methods and the polling threads: 0 while waiting,
     * 1 after onSuccess, 3 when the request finished without onSuccess. Each download call resets
     * it to 0.
     */
    int downloadState;
    ContentItem clickedItem;
    ViewHolder clickedHolder;
    ProgressDialog progressDialog;
    /**
     * Reassigned on every getView call to the item at the bound position; it is not tied to any
     * one row.
     */
    ContentItem item = null;
    String fileName;
    String recipientId;
    School conversation;
    /**
     * Item whose attachment was tapped last, taken from the tapped image's tag. It is read later
     * by the worker thread and the UI runnable.
     */
    ContentItem pendingItem;
    /**
     * Bitmap decoded on the worker thread after a picture download; it is handed to the UI
     * runnable through this field.
     */
    Bitmap pendingBitmap;
    String baseUrl;
    private AsyncHttpClient asyncClient;
    AppSession settings;
    /**
     * One view shared by every ad row. getView returns this same instance for each "ads" item
     * instead of inflating a new one.
     */
    View adTemplateView;
    /**
     * Stays null until the first message row is bound, then holds that message's key for the rest
     * of the adapter's life. getView passes it to getAdForSchool to pick the ad.
     */
    String adId;
    private Activity activity;
    private ArrayList items;
    private Context appContext;

    /**
     * msgItems is used as given, not copied, so changes made by the caller show up on the next
     * getCount or getView. The constructor also prepares the progress dialog, the HTTP client and
     * the ad template view.
     */
    public ResponseListAdapter(Activity a, ArrayList msgItems, Resources resc) {
        asyncClient = null;
        activity = a;
        items = msgItems;
        downloadState = 0;
        clickedItem = null;
        fileName = null;
        adId = null;
        pendingItem = null;
        recipientId = null;
        baseUrl = null;
        pendingBitmap = null;
        // Created once and reused. It is shown on the UI thread when a download starts and
        // dismissed by the polling thread when the wait ends.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Downloading the file...");
        settings = AppSession.getInstance();
        settings.initData(activity);

        if (asyncClient == null) {
            asyncClient = new AsyncHttpClient(true, 0, 0);
        }

        inflater = (LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        appContext = activity.getApplicationContext();
        //Initialize the ad template stuff
        adTemplateView = inflater.inflate(R.layout.cc_ad_list_item, null);
        adHolder = new ViewHolder();
        adHolder.imageView = (ImageView) adTemplateView.findViewById(R.id.ad_img);
        adHolder.senderView = (TextView) adTemplateView.findViewById(R.id.ad_spon);
        adHolder.messageView = (TextView) adTemplateView.findViewById(R.id.ad_title);
        adHolder.timeView = (TextView) adTemplateView.findViewById(R.id.ad_text);
        // viewType 1 marks the ad template. getView checks this value so a recycled ad view is
        // never filled as a response row.
        adHolder.viewType = 1;
        // Tagged now, so the shared view also carries its holder when no ad is found for it.
        adTemplateView.setTag(adHolder);
    }

    /**
     * Joins name onto folder and rejects any result whose canonical path leaves the folder. For
     * example, "../x.jpg" under Pictures resolves to Pictures' parent, so it throws IOException,
     * and callers reach their catch block.
     */
    private static File resolveInFolder(File folder, String name) throws IOException {
        File file = new File(folder.getAbsolutePath() + "/" + name);
        String folderPath = folder.getCanonicalPath() + File.separator;
        // The separator added to folderPath stops a sibling folder from matching.
        // ".../Pictures2/x" starts with ".../Pictures" but not with ".../Pictures/".
        if (!file.getCanonicalPath().startsWith(folderPath)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    /**
     * Returns the decoded picture from the public Pictures folder, or null when it is missing,
     * empty, undecodable or the name is rejected. A present but empty or undecodable file is
     * deleted, so the next tap downloads it again.
     */
    public Bitmap loadPicture(String filename) {
        Bitmap responseImage = null;
        try {
            File filepath = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File file = resolveInFolder(filepath, filename);
            LogConfig.debug(LogConfig.Module.MOD_TCH_MSG_RESP, "CC_Msg_Tch_Resp_Adap",
                    "getPicture: path, filename" + filepath.getAbsolutePath() + ", " + filename);

            // Only a file that does not exist takes this branch; it returns null without deleting
            // anything.
            if (!file.isFile() && !file.exists() && !file.canRead()) {
                LogConfig.warn(LogConfig.Module.MOD_TCH_MSG_RESP, "CC_Msg_Tch_Resp_Adap",
                        "image file has not yet been downloaded");
            } else {
                // A zero-length file is treated like a failed earlier download and falls through
                // to the delete below.
                if (file.length() > 0) {
                    responseImage = BitmapFactory.decodeFile(file.getAbsolutePath());
                    if (responseImage != null) {
                        return responseImage;
                    }
                }
                // else, download failed last time, delete the file and download afresh
                file.delete();
            }
        } catch (Exception e) {
            // Also catches the IOException from resolveInFolder, so a rejected name just logs and
            // returns null.
            LogConfig.error(LogConfig.Module.MOD_TCH_MSG_RESP, "CC_Msg_Tch_Resp_Adap",
                    "getPicture hit exception");
            e.printStackTrace();
        }
        return responseImage;
    }

    /**
     * Starts an async GET for a document and returns at once. The result only shows up through
     * downloadState, so callers must poll that field after calling this.
     */
    public void downloadFile(String filename, final String serverUrl, final String schoolId) {
        downloadState = 0;
        LogConfig.debug(LogConfig.Module.MOD_TCH_MSG_RESP, "CC_Msg_Tch_Resp_Adap",
                "FileDownload: filename is " + filename + " and URL is " + serverUrl);
        try {
            // Uses the same non-image attachment path that getView checks with exists and length,
            // so a finished download is found on the next bind.
            String newName = AppSession.buildAttachmentPath(false, filename, null);
            File file = new File(newName);

            // The empty target file exists before the request. getView therefore requires length >
            // 0, not just existence, before showing the local icon.
            file.createNewFile();

            // The request address is serverUrl, then schoolId, then "/doc/", then filename,
            // encoded as one string.
            String encodedUrl = URLEncoder.encode(serverUrl + schoolId + "/doc/" + filename, "UTF-8");

            asyncClient.get(encodedUrl, new FileAsyncHttpResponseHandler(file) {

                @Override
                public void onRetry(int statusCode) {

                }

                @Override
                public void onFinish() {
                    // The loopj handler calls onFinish after onSuccess or onFailure. Only a
                    // still-pending 0 becomes 3, so a success keeps 1, and a failure (which leaves
                    // 0) ends as 3.
                    if (downloadState == 0)
                        downloadState = 3;
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    downloadState = 1;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable error, File file) {
                    // A 404 shows the not-found string through CC_Main.appContext; any other
                    // status shows a generic toast on the activity.
                    if (statusCode == 404) {
                        Toast.makeText(CC_Main.appContext, R.string.ccl_file_not_found,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, "Download failed", Toast.LENGTH_SHORT).show();
                    }

                    LogConfig.error(LogConfig.Module.MOD_TCH_MSG_RESP, "CC_Msg_Tch_Resp_Adap",
                            "Get Failure: HTTP Status Code " + statusCode);
                    // Deleting the partial file keeps a failed download from later looking
                    // present.
                    file.delete();
                }
            });
        }
        catch (Exception e) {
            LogConfig.error(LogConfig.Module.MOD_TCH_MSG_RESP, "CC_Msg_Tch_Resp_Adap",
                    "file Download hit exception");
            e.printStackTrace();
        }
    }

    /**
     * Same flow as downloadFile, but for the full-size picture. It saves into the public Pictures
     * folder under the checked name and requests "/full/" instead of "/doc/".
     */
    public void downloadPicture(String filename, final String serverUrl, final String schoolId) {
        downloadState = 0;
        LogConfig.debug(LogConfig.Module.MOD_TCH_MSG_RESP, "CC_Msg_Resp_Adap",
                "Picturedownload: filename is " + filename + " and Picturedownload: URL is " +
                        serverUrl);
        try {
            File filepath = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File file = resolveInFolder(filepath, filename);

            // When the picture file already exists, no request is sent.
            if (file.exists()) {
                BitmapFactory.decodeFile(file.getAbsolutePath());
            } else {
                file.createNewFile();

                String encodedUrl = URLEncoder.encode(serverUrl + schoolId + "/full/" + filename, "UTF-8");

                asyncClient.get(encodedUrl, new FileAsyncHttpResponseHandler(file) {

                    @Override
                    public void onRetry(int statusCode) {

                    }

                    @Override
                    public void onFinish() {
                        if (downloadState == 0) {
                            downloadState = 3;
                        }
                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, File file) {
                        // Runs before downloadState becomes 1, so the thumbnail call is done by
                        // the time a polling thread sees success.
                        settings.deleteThumbnail(file);
                        downloadState = 1;
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable error, File file) {
                        if (statusCode == 404) {
                            Toast.makeText(CC_Main.appContext, R.string.ccl_file_not_found,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity, "Download failed", Toast.LENGTH_SHORT).show();
                        }

                        LogConfig.error(LogConfig.Module.MOD_TCH_MSG_RESP, "CC_Msg_Resp_Adap",
                                "Get Failure: HTTP Status Code " + statusCode);
                        file.delete();

                    }
                });
            }
        }
        catch (Exception e) {
            LogConfig.error(LogConfig.Module.MOD_TCH_MSG_RESP, "CC_Msg_Resp_Adap",
                    "imageDownload hit exception");
            e.printStackTrace();
        }
    }

    @Override
    public int getViewTypeCount() {
        // Two kinds of row: response rows (holder viewType 0) and the shared ad row (viewType 1).
        return 2;
    }

    @Override
    public int getCount() {
        // An empty list still reports one row, so getView's else branch can show the "no messages"
        // placeholder.
        if (items.size() <= 0)
            return 1;
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position as an Integer, not the ContentItem; code that needs the item reads
        // items directly.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Fills one row. It handles three cases: the ad sentinel, a message row (text, status, sender,
     * timestamp and attachment state), or the placeholder when items is empty. It also attaches
     * the click listeners that drive attachment downloads.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (items.size() > 0) {
            item = null;
            ContentItem ci = (ContentItem) items.get(position);
            item = ci;
            messageStore = DataStore.getInstance(activity);
            String msgKey = item.getTitle();
            // "ads" in the title marks an ad slot; every other title is used as a message key in
            // the DataStore.
            if (msgKey.equals("ads")) {
                // Any recycled convertView is dropped, because all ad rows share this one view and
                // holder.
                convertView = adTemplateView;
                AdItem ad = settings.getAdForSchool(adId);
                if (ad != null) {
                    // Ads of type retryLevel get their run count raised on every bind, so each
                    // scroll back into view counts again.
                    if (ad.getType() == AppSession.retryLevel)
                        messageStore.incrementAdRunCount(ad.getKey());
                    // Stores the ad key in rank, so ItemClickListener can fetch the same AdItem
                    // with getAd.
                    item.setRank(ad.getKey());
                    adHolder.senderView.setText(appContext.getResources().getText(R.string.ad_spon_text));
                    File adsFolder = appContext.getFilesDir();
                    // Ad images are read from the app's private files folder, by the path the
                    // AdItem holds.
                    File adFile = new File(adsFolder, ad.getImagePath());
                    Bitmap adImage = BitmapFactory.decodeFile(adFile.getAbsolutePath());
                    // A decodable image replaces the title and text. If decoding fails, the text
                    // fields are shown and the image is cleared.
                    if (adImage != null) {
                        adHolder.messageView.setText(null);
                        adHolder.timeView.setText(null);
                        adHolder.imageView.setImageBitmap(adImage);
                        adHolder.imageView.setMinimumHeight(AppSession.listSize);
                        adHolder.imageView.setScaleType(ScaleType.FIT_XY);
                        adHolder.imageView.setVisibility(View.VISIBLE);
                    } else {
                        adHolder.imageView.setImageBitmap(null);
                        adHolder.messageView.setText(ad.getTitle());
                        adHolder.timeView.setText(ad.getText());
                    }
                    convertView.setBackgroundColor(appContext.getResources()
                            .getColor(R.color.app_background));
                    convertView.setTag(adHolder);
                    convertView.setOnClickListener(new ItemClickListener(position));
                }
                return convertView;
            }
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cc_tch_msg_response_item, null);
                responseHolder = new ViewHolder();
                responseHolder.viewType = 0;
                responseHolder.messageView = (TextView) convertView
                        .findViewById(R.id.msg_resp);
                responseHolder.timeView = (TextView) convertView
                        .findViewById(R.id.rtimestp);
                responseHolder.statusView = (TextView) convertView
                        .findViewById(R.id.status);
                responseHolder.senderView = (TextView) convertView
                        .findViewById(R.id.msgfrom);
                responseHolder.imageView = (ImageView) convertView
                        .findViewById(R.id.msg_resp_img);
                responseHolder.fileNameView=(TextView) convertView
                        .findViewById(R.id.msg_tch_rsp_filename);
                convertView.setTag(responseHolder);
            } else {
                responseHolder = (ViewHolder) convertView.getTag();
            }

            // A recycled view tagged with the ad holder is the shared ad template. Filling it as a
            // response row would overwrite the ad, so a new row is used instead.
            if (responseHolder.viewType == 1) {
                // The recycled view is the ad template; inflate a fresh response row instead.
                convertView = inflater.inflate(R.layout.cc_tch_msg_response_item, null);
                responseHolder = new ViewHolder();
                responseHolder.viewType = 0;
                responseHolder.messageView = (TextView) convertView
                        .findViewById(R.id.msg_resp);
                responseHolder.timeView = (TextView) convertView
                        .findViewById(R.id.rtimestp);
                responseHolder.statusView = (TextView) convertView
                        .findViewById(R.id.status);
                responseHolder.senderView = (TextView) convertView
                        .findViewById(R.id.msgfrom);
                responseHolder.imageView = (ImageView) convertView
                        .findViewById(R.id.msg_resp_img);
                responseHolder.fileNameView=(TextView)convertView
                        .findViewById(R.id.msg_tch_rsp_filename);
                convertView.setTag(responseHolder);
            }
            // Clears the text, scaling and click state left by whatever message this recycled row
            // showed before.
            responseHolder.messageView.setText(null);
            responseHolder.fileNameView.setText(null);
            responseHolder.imageView.setScaleType(ScaleType.FIT_START);
            responseHolder.imageView.setAdjustViewBounds(false);
            // A recycled row's image may still hold another message's click listener and tag.
            responseHolder.imageView.setOnClickListener(null);
            responseHolder.imageView.setClickable(false);
            responseHolder.imageView.setTag(null);
            item = null;
            item = (ContentItem) items.get(position);
            responseHolder.item = item;
            String msgId = item.getTitle();
            messageStore = DataStore.getInstance(activity);
            MessageRecord message = messageStore.getMessage(msgId);
            // Set only once, from the first message row bound.
            if(adId==null)
                adId=message.getKey();
            int msgFlags= message.getFlags();
            // The 0x800 bit of this message's flags marks it as recalled in the status line.
            int status = msgFlags & 0x800;
            // message.getSender() is itself a key in the same store. The 0x100 bit of that
            // record's flags later decides whether the "From:" line is blank.
            int bsent = messageStore.getMessage(message.getSender()).getFlags()
                    & 0x100;

            String sender = message.getFromUid();
            boolean selfMessage=false;
            // Rows sent by the current user, whose uid matches settings.getUserKey(), get the self
            // selector; all others get the other selector.
            if(sender.equals(settings.getUserKey()))selfMessage=true;
            if(selfMessage)convertView.setBackgroundResource(R.drawable.msglist_row_self_selector);
            else convertView.setBackgroundResource(R.drawable.msglist_row_other_selector);

            if (status == 0x800) {
                responseHolder.statusView.setText("Recalled message");
                responseHolder.statusView
                        .setTextColor(Color.RED);
            } else {
                responseHolder.statusView.setText("");
                responseHolder.statusView
                        .setTextColor(AppSession.defaultColor);
            }
            boolean isImage;
            String attach = message.getFileName();
            // A message without an attachment shows its text from item.getCode(). It is bold while
            // flag bit 1 is set, and that bit is cleared when the row is opened.
            if (attach == null || attach.equals("")) {
                if ((msgFlags & 1) != 0) {
                    responseHolder.messageView
                            .setTypeface(Typeface.DEFAULT_BOLD);
                } else {
                    responseHolder.messageView.setTypeface(Typeface.DEFAULT);
                }
                responseHolder.messageView.setText(item.getCode());
                responseHolder.imageView.setImageBitmap(null);

            } else {
                responseHolder.messageView.setText("");
                // Only messages with the 0x200 bit get the document icon and download listener.
                // Image attachments are handled below whether or not this bit is set.
                if ((message.getFlags() & 0x200) > 0) {
                    isImage=AppSession.isImageFile(attach);
                    if (!isImage) {
                        try {
                            String newName = AppSession.buildAttachmentPath(isImage, attach, null);
                            File file = new File(newName);
                            // Shows everything after the first dot, so "notes.v2.pdf" shows
                            // "v2.pdf". A name without a dot leaves the field blank, as cleared
                            // above.
                            int index = attach.indexOf(".");
                            if (index != -1)
                                responseHolder.fileNameView.setText(attach.substring(index + 1));

                            // A non-empty local file counts as downloaded. markDone keeps the
                            // download listener below from being attached.
                            if (file.exists() && file.length() > 0) {
                                responseHolder.imageView.setImageResource(R.drawable.doc_local);
                                item.markDone();
                            } else {
                                responseHolder.imageView.setImageResource(R.drawable.doc_dnload);
                            }
                        } catch (IOException e) {

                        }
                        // isDone is checked again at tap time, so a document that finished
                        // downloading after this bind opens instead of downloading again.
                        if (!item.isDone()) {
                            Log.v("CC_Tch_Msg_Resp_Adapter", "Getview: Adding doc listener since file not downloaded. Filename: " + attach);
                            responseHolder.imageView
                                    .setTag(item);
                            responseHolder.imageView.setLongClickable(true);
                            responseHolder.imageView.setOnClickListener(new OnClickListener() {
                                public void onClick(final View v) {
                                    // The item comes from the view's tag, not from a captured
                                    // variable, so the listener acts on the item this image was
                                    // bound to.
                                    pendingItem = (ContentItem) v.getTag();

                                    if (!pendingItem.isDone()) {
                                        MessageRecord message;
                                        String mkey = pendingItem.getTitle();
                                        message = messageStore
                                                .getMessage(mkey);
                                        fileName = message
                                                .getFileName();
                                        recipientId = message.getKey();
                                        conversation = messageStore.getSchool(recipientId);
                                        // The download address comes from the school record stored
                                        // under the message key.
                                        baseUrl = conversation.getServerUrl();
                                        progressDialog.show();
                                        downloadFile(fileName, baseUrl, recipientId);
                                        // The download reports only through downloadState, so this
                                        // thread waits on it off the UI thread and then posts the
                                        // UI work.
                                        new Thread(new Runnable() {
                                            public void run() {
                                                Looper.prepare(); //For Preparing Message Pool for the child Thread

                                                int count = 0;
                                                // Polls every 2 seconds at most 30 times, about 60
                                                // seconds in all. It stops early once a callback
                                                // moves downloadState off 0.
                                                while (downloadState == 0
                                                        && count < 30) {
                                                    count++;
                                                    try {
                                                        LogConfig.debug(LogConfig.Module.MOD_MSG_LIST, "CC_Tch_Msg_Resp_Adap",
                                                                "Waiting for Document to download");
                                                        Thread.sleep(2000);
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                // Read once, so the branch below acts on a single
                                                // value even if a callback changes the field
                                                // meanwhile.
                                                int _downloadState = downloadState;
                                                progressDialog.dismiss();
                                                if (_downloadState == 1) {
                                                    LogConfig.debug(LogConfig.Module.MOD_MSG_LIST, "CC_Tch_Msg_Resp_Adap",
                                                            "File has been downloaded successfully");
                                                    // View changes and the unread update are posted to
                                                    // the UI thread, because this code runs on the
                                                    // worker thread.
                                                    activity.runOnUiThread(new Runnable() {
                                                        public void run() {

                                                            try {
                                                                String newName = AppSession.buildAttachmentPath(false, fileName, null);
                                                                File file = new File(newName);
                                                                if (file.exists()) {
                                                                    responseHolder.imageView.setImageResource(R.drawable.doc_local);
                                                                    int index = fileName.indexOf(".");
                                                                    if (index != -1)
                                                                        responseHolder.fileNameView.setText(fileName.substring(index + 1));
                                                                    pendingItem.markDone();
                                                                    String mkey = pendingItem.getTitle();
                                                                    final MessageRecord message;
                                                                    message = messageStore
                                                                            .getMessage(mkey);
                                                                    // If the message is still unread (bit 1), the bit is
                                                                    // cleared and the sender record's count is lowered
                                                                    // by one, for example 3 becomes 2. A count of 0
                                                                    // stays 0.
                                                                    if ((message.getFlags() & 1) > 0) {
                                                                        messageStore.clearMessageFlag(mkey, 1);
                                                                        int count = messageStore.getMessage(
                                                                                message.getSender()).status;
                                                                        if (count > 0) {
                                                                            count--;
                                                                            messageStore.updateMessageInt(
                                                                                    message.getSender(), "num_unread_responses", count);
                                                                        }
                                                                    }
                                                                    Toast.makeText(activity,
                                                                            "File downloaded, long press to view",
                                                                            Toast.LENGTH_SHORT).show();
                                                                    // The rebind finds the file and marks the item done,
                                                                    // so the row shows the local icon without a download
                                                                    // listener.
                                                                    notifyDataSetChanged();
                                                                }
                                                            } catch (IOException e) {
                                                                progressDialog.dismiss();
                                                                LogConfig.debug(LogConfig.Module.MOD_MSG_LIST, "CC_Tch_Msg_Resp_Adap",
                                                                        "Downloaded File could not be saved");
                                                            }
                                                        }
                                                    });
                                                } else {

                                                    LogConfig.debug(LogConfig.Module.MOD_MSG_LIST, "CC_Tch_Msg_Resp_Adap",
                                                            "File has not been downloaded successfully");
                                                }
                                            }
                                        }).start();
                                    } else {
                                        // The document is already local, so the owning activity
                                        // opens it by message key.
                                        CC_Tch_Msg_Response responseActivity = (CC_Tch_Msg_Response) activity;
                                        responseActivity.openAttachment(pendingItem.getTitle());
                                    }

                                }
                            });
                        }
                    }
                }
                // Pictures are looked up in the Pictures folder on every bind, whatever the 0x200
                // flag says.
                if (AppSession.isImageFile(attach)) {
                    final Bitmap responseImage = loadPicture(attach);
                    if (responseImage == null) {
                        // The thumbnail is the same name with a "T" prefix in the same folder, for
                        // example "photo.jpg" becomes "Tphoto.jpg". attach keeps the prefixed name
                        // from here on.
                        attach = "T" + attach;
                        Bitmap thumb = loadPicture(attach);
                        // With neither the full picture nor the thumbnail on disk, the download
                        // placeholder icon is shown.
                        if (thumb == null)
                            responseHolder.imageView.setImageResource(R.drawable.dnload_image);
                        else {
                            responseHolder.imageView.setImageBitmap(thumb);
                            responseHolder.imageView.setVisibility(View.VISIBLE);
                        }
                        Log.v("CC_Tch_Msg_Resp_Adapter", "Getview: Adding listener since file not downloaded. Filename: " + attach);
                        responseHolder.imageView
                                .setTag(item);
                        responseHolder.imageView.setLongClickable(true);
                        responseHolder.imageView.setOnClickListener(new OnClickListener() {
                            public void onClick(final View v) {
                                // Show or download the full picture if it is not loaded yet; otherwise open the attachment.
                                pendingItem = (ContentItem) v.getTag();

                                // Only items with status 0 are loaded or downloaded. Any other
                                // status falls through to openAttachment at the end of this
                                // listener.
                                if (pendingItem.getStatus() == 0) {
                                    MessageRecord msg;
                                    String mkey = pendingItem.getTitle();
                                    msg = messageStore.getMessage(mkey);
                                    fileName = msg.getFileName();
                                    recipientId = msg.getKey();
                                    conversation = messageStore.getSchool(recipientId);
                                    baseUrl = conversation.getServerUrl();

                                    if (AppSession.isImageFile(fileName)) {
                                        if (pendingItem.getStatus() == 0) {
                                            // Looks for the full picture again at tap time, since
                                            // it may have arrived after this row was bound.
                                            Bitmap pitem = loadPicture(fileName);
                                            if (pitem == null || pitem.equals("")) {
                                                progressDialog.show();
                                                downloadPicture(fileName, baseUrl, recipientId);

                                                new Thread(new Runnable() {
                                                    public void run() {
                                                        int count = 0;
                                                        Looper.prepare(); //For Preparing Message Pool for the child Thread
                                                        while (downloadState == 0
                                                                && count < 30) {
                                                            count++;
                                                            try {
                                                                LogConfig.debug(LogConfig.Module.MOD_TCH_MSG_RESP, "CC_Tch_Msg_Resp_Adap",
                                                                        "Waiting for picture to download");
                                                                Thread.sleep(2000);
                                                            } catch (InterruptedException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                        int _downloadState = downloadState;
                                                        progressDialog.dismiss();
                                                        if (_downloadState == 1) {
                                                            LogConfig.debug(LogConfig.Module.MOD_TCH_MSG_RESP, "CC_Tch_Msg_Resp_Adap",
                                                                    "File has been downloaded successfully");
                                                            // Decodes on the worker thread, so the UI runnable
                                                            // only has to attach the bitmap.
                                                            pendingBitmap = loadPicture(fileName);
                                                            if (pendingBitmap != null
                                                                    && !pendingBitmap.equals("")) {
                                                                activity.runOnUiThread(new Runnable() {
                                                                    public void run() {
                                                                        // The photo is stored on the item and the item
                                                                        // marked active before the row is rebound.
                                                                        pendingItem.setPhoto(pendingBitmap);
                                                                        pendingItem.markActive();
                                                                        responseHolder.imageView.setImageBitmap(pendingBitmap);
                                                                        responseHolder.imageView.setVisibility(View.VISIBLE);
                                                                        final MessageRecord message;
                                                                        String mkey = pendingItem
                                                                                .getTitle();
                                                                        message = messageStore
                                                                                .getMessage(mkey);
                                                                        if ((message.getFlags() & 1) > 0) {
                                                                            messageStore
                                                                                    .clearMessageFlag(mkey,
                                                                                            1);
                                                                            int count = messageStore.getMessage(message.getSender()).status;
                                                                            if (count > 0) {
                                                                                count--;
                                                                                messageStore.updateMessageInt(message.getSender(), "num_unread_responses", count);
                                                                            }
                                                                        }
                                                                        notifyDataSetChanged();
                                                                    }
                                                                });
                                                            } else {
                                                                LogConfig.error(LogConfig.Module.MOD_TCH_MSG_RESP, "CC_Tch_Msg_Resp_Adap",
                                                                        "File downloaded but NOT OK");
                                                            }
                                                        } else {
                                                            LogConfig.debug(LogConfig.Module.MOD_TCH_MSG_RESP, "CC_Msg_Resp_Adap",
                                                                    "File has not been downloaded successfully");
                                                        }

                                                    }
                                                }).start();
                                                // Returns so openAttachment below does not run while
                                                // the download is still pending.
                                                return;
                                            } else {
                                                // The picture is already on disk, so it is shown at
                                                // once and the list rebinds without a download.
                                                pendingItem.setPhoto(pitem);
                                                pendingItem.markActive();
                                                responseHolder.imageView.setImageBitmap(pitem);
                                                responseHolder.imageView.setVisibility(View.VISIBLE);
                                                notifyDataSetChanged();
                                                return;
                                            }
                                        }
                                    }
                                }

                                // Reached when the item's status is not 0, or when its file name
                                // is not an image.
                                CC_Tch_Msg_Response responseActivity = (CC_Tch_Msg_Response) activity;
                                responseActivity.openAttachment(pendingItem.getTitle());
                            }
                        });
                    } else {
                        // The full picture is on disk at bind time: it is shown scaled to fit,
                        // with bounds adjusted, and no attachment listener is added.
                        item.markActive();
                        responseHolder.imageView.setImageBitmap(responseImage);
                        responseHolder.imageView.setAdjustViewBounds(true);
                        responseHolder.imageView.setScaleType(ScaleType.FIT_CENTER);
                        responseHolder.imageView.setVisibility(View.VISIBLE);
                    }
                }
            }


            String mnote = "";
            String mfrom = null;

            // Bit 0x10 on the message replaces the note text with "Pending".
            if ((message.getFlags() & 0x10) > 0)
                mnote = "Pending";
            else
                mnote = item.getNote();

            responseHolder.timeView.setText(mnote);
            // When the sender record has bit 0x100 set, the sender line is blank; otherwise it
            // reads "From:" followed by item.getUrl().
            if (bsent > 0)
                mfrom = "";
            else
                mfrom = "From: " + item.getUrl();
            responseHolder.senderView.setText(mfrom);

            // A new listener is made on each bind, so it always carries the current position.
            convertView.setOnClickListener(new ItemClickListener(position));
            convertView.setLongClickable(true);
        } else {
            // Placeholder row for an empty list. It is always inflated fresh, so any convertView
            // is ignored.
            convertView = inflater.inflate(R.layout.cc_tch_msg_response_item, null);
            responseHolder = new ViewHolder();
            responseHolder.viewType = 0;
            responseHolder.messageView = (TextView) convertView
                    .findViewById(R.id.msg_resp);
            responseHolder.timeView = (TextView) convertView
                    .findViewById(R.id.rtimestp);
            responseHolder.statusView = (TextView) convertView
                    .findViewById(R.id.status);
            responseHolder.senderView = (TextView) convertView
                    .findViewById(R.id.msgfrom);
            responseHolder.imageView = (ImageView) convertView
                    .findViewById(R.id.msg_resp_img);
            responseHolder.fileNameView=(TextView)convertView
                    .findViewById(R.id.msg_tch_rsp_filename);
            convertView.setTag(responseHolder);

            responseHolder.messageView
                    .setText("There are no messages to display");

            responseHolder.timeView.setText(null);
            responseHolder.statusView.setText(null);
            responseHolder.senderView.setText(null);
            responseHolder.imageView.setImageBitmap(null);
        }

        return convertView;
    }

    @Override
    public void onClick(View v) {
        //Nothing needed here.

    }

    /**
     * Handles taps on whole rows. It updates ad run counts or unread state in the DataStore, then
     * always passes the tapped position to CC_Tch_Msg_Response.openListItem.
     */
    private class ItemClickListener implements View.OnClickListener {

        private int position;

        ItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            String mkey;
            MessageRecord message;
            // The row's tag is adHolder for ad rows and the response holder for message rows, as
            // set in getView.
            clickedHolder = (ViewHolder) view.getTag();
            clickedItem = (ContentItem) items.get(position);
            messageStore = DataStore.getInstance(activity);
            mkey = clickedItem.getTitle();
            if(mkey.equals("ads")){
                // Rank holds the ad key that getView stored when it bound this ad.
                AdItem adItem=messageStore.getAd(clickedItem.getRank());
                // Only ads of type pendingLevel count a run on tap; retryLevel ads count on bind
                // instead.
                if(adItem.getType()==AppSession.pendingLevel)
                    messageStore.incrementAdRunCount(adItem.getKey());
            }
            else {
                message = messageStore.getMessage(mkey);
                fileName = message.getFileName();
                recipientId = message.getKey();
                conversation = messageStore.getSchool(recipientId);
                baseUrl = conversation.getServerUrl();

                // Only messages without an attachment have their unread state cleared here. For
                // attachments it is cleared after a successful download.
                if (fileName == null || fileName.equals("")) {
                    if ((message.getFlags() & 1) > 0) {
                        messageStore.clearMessageFlag(mkey, 1);
                        int count = messageStore.getMessage(message.getSender())
                                .status;
                        if (count > 0) {
                            // Decrement the unread response counter.
                            count--;
                            messageStore.updateMessageInt(
                                    message.getSender(),
                                    "num_unread_responses", count);
                        }
                    }
                    // Removes the bold at once, without waiting for the list to rebind.
                    clickedHolder.messageView.setTypeface(Typeface.DEFAULT);
                }
            }
            // Runs for ads and messages alike, after any store updates above.
            CC_Tch_Msg_Response responseActivity = (CC_Tch_Msg_Response) activity;
            responseActivity.openListItem(position);
        }
    }


    /**
     * View references for one row. viewType is 0 for response rows and 1 for the ad template, and
     * item is set only when a response row is bound.
     */
    public static class ViewHolder {
        public TextView messageView;
        public TextView timeView;
        public TextView statusView;
        public TextView senderView;
        public ImageView imageView;
        public TextView fileNameView;
        public ContentItem item;
        public int viewType;
    }

}
