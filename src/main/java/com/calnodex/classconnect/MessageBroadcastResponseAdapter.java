/*
 * Binds a list of broadcast responses (DownloadState items) to list rows, plus a sponsored ad row
 * and a placeholder row for an empty list. getView looks up each item's MessageRecord in DataStore
 * to set read styling, sender, status and the attachment icon or image. Tapping an attachment that
 * is not yet local starts an AsyncHttpClient download into a file. A worker thread then polls the
 * shared downloadState field every two seconds. On success, a UI-thread runnable updates the row,
 * clears the unread bit and decrements the sender's unread count. Row taps go through
 * ResponseClickListener, which marks plain messages read and asks the hosting
 * CC_Msg_Bcast_Resp_List to open the response.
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
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.Header;

import com.calnodex.classconnect.LogConfig.Module;

/**
 * Also registered as an OnClickListener, but row and image clicks are handled by
 * ResponseClickListener and the anonymous listeners built in getView.
 */
public class MessageBroadcastResponseAdapter extends BaseAdapter implements OnClickListener {
	/**
	 * Static, so each new adapter overwrites it with the inflater of the last activity passed to
	 * the constructor.
	 */
	private static LayoutInflater inflater=null;
	private Activity activity;
	/**
	 * Raw list; getView and ResponseClickListener cast each element to DownloadState.
	 */
	private ArrayList items;
	/**
	 * The item being bound, reassigned on every getView call.
	 */
	DownloadState currentItem = null;
	private Context appContext;
	private AsyncHttpClient httpClient = null;
	/**
	 * Reassigned for every response row bound by getView; the download completion runnables read
	 * this field when they run, not when the click happened.
	 */
	ResponseViewHolder holder;
	/**
	 * Holder of the row most recently tapped, read from the tapped view's tag.
	 */
	ResponseViewHolder selectedHolder;
	AppSession fileStore;
	// 0 = download running, 1 = succeeded, 3 = failed
	int downloadState = 0;
	DownloadState tappedItem = null;
	/**
	 * fileName, schoolId, school and serverUrl are filled from the tapped message before a
	 * download and read again by the completion code.
	 */
	String fileName = null;
	DataStore database;
	ProgressDialog progressDialog;
	/**
	 * Set once, from the key of the first response message bound, and then used to pick the ad
	 * shown in ad rows.
	 */
	String adId = null;
	/**
	 * Item whose attachment image was clicked; completion code marks this item finished or ready.
	 */
	DownloadState selectedItem = null;
	String schoolId = null;
	School school;
	String serverUrl = null;
	/**
	 * Hands the bitmap decoded on the worker thread to the UI-thread runnable.
	 */
	Bitmap loadedBitmap = null;
	/**
	 * A single inflated view shared by every ad position.
	 */
	View adView;
	ResponseViewHolder adHolder;
	
	
	/**
	 * Prepares the download dialog and HTTP client, initializes AppSession with the activity, and
	 * builds the one ad row with its holder.
	 */
	public MessageBroadcastResponseAdapter(Activity parentActivity, ArrayList list, Resources resources){
		activity=parentActivity;
		items=list;
		progressDialog = new ProgressDialog(parentActivity);
		progressDialog.setMessage("Downloading the file...");
		if(httpClient == null){
			httpClient = new AsyncHttpClient(true,0,0);
		}
		fileStore = AppSession.getInstance();
		fileStore.initData(parentActivity);
		inflater=(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 
		appContext = activity.getApplicationContext();
		// Inflated without a parent so the same view can be returned for any ad position.
		adView = inflater.inflate(R.layout.cc_ad_list_item, null);
		adHolder = new ResponseViewHolder();
		adHolder.imageView = (ImageView)adView.findViewById(R.id.ad_img);
		adHolder.fromView = (TextView) adView.findViewById(R.id.ad_spon);
		adHolder.titleView = (TextView)adView.findViewById(R.id.ad_title);
		adHolder.timeView = (TextView)adView.findViewById(R.id.ad_text);
		// 1 marks the ad row holder
		adHolder.state = 1;
		// Tagged now, so the shared view also carries its holder when no ad is found for it.
		adView.setTag(adHolder);
	}
	
	
	/**
	 * Builds folder/filename and throws IOException unless its canonical path lies under the
	 * folder's canonical path plus a separator. For example, "a.jpg" passes, while "../a.jpg"
	 * resolves to the parent folder and is rejected.
	 */
	private static File fileInFolder(File folder, String filename) throws IOException {
		File file = new File(folder.getAbsolutePath() + "/" + filename);
		String folderPath = folder.getCanonicalPath();
		if (!file.getCanonicalPath().startsWith(folderPath + File.separator)) {
			throw new IOException("File name outside of folder: " + filename);
		}
		return file;
	}
	
	/**
	 * Decodes an image from the public Pictures folder and returns it, or null when the file is
	 * absent, empty or undecodable. Exceptions, including a name rejected by fileInFolder, are
	 * logged and also yield null.
	 */
	public Bitmap loadImage(String filename){
		Bitmap mybitmap = null;
		try {
			File path = Environment.getExternalStoragePublicDirectory(
	        		 Environment.DIRECTORY_PICTURES);
			File file = fileInFolder(path, filename);
			LogConfig.debug(Module.MOD_MSG_BCAST_RESP, "CC_MsgBcastRespListAdap", 
					"getPicture: path, filename"+path.getAbsolutePath() +", "+filename );
			if (file.isFile() || file.exists() || file.canRead()) {
				// An empty or undecodable file is deleted below, so the next call sees it as not
				// downloaded.
				if (file.length() > 0) {
					mybitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
					if(mybitmap != null)
						return mybitmap;
				} 
				// else try again
				file.delete();
				
			} else {
				LogConfig.info(Module.MOD_MSG_BCAST_RESP, "CC_MsgBcastRespListAdap",
						"image file has not yet been downloaded");
			}
		} catch (Exception e) {
			LogConfig.error(Module.MOD_MSG_BCAST_RESP, "CC_MsgBcastRespListAdap", "imageDownload hit exception");
			e.printStackTrace();
		}
		
		return mybitmap;
	}
	
	/**
	 * Starts an asynchronous GET and returns at once; the result only shows up later in
	 * downloadState: 1 on success, or 3 set in onFinish. An exception before the request is logged
	 * and leaves the state at 0, so a waiting poller runs out its 30 tries.
	 */
	public void downloadDocument(String filename, String serverUrl, String schoolId){
		downloadState = 0;
		LogConfig.debug(Module.MOD_MSG_BCAST_RESP, "CC_MsgBcastRespListAdap",
				"FileDownload: filename is "+filename+" and URL is "+serverUrl);
		try {
			// false picks the non-image location, the same argument getView passes for a document.
			String path = AppSession.buildAttachmentPath(false, filename, null);
			File file = new File(path);
			// Creates the target file first; the FileAsyncHttpResponseHandler writes the response
			// body into it.
			file.createNewFile();
			// Server URL, school id, "/doc/" and file name joined; with schoolId 42 and file
			// notes.pdf the tail is "42/doc/notes.pdf".
			String url = serverUrl + schoolId + "/doc/" + filename;
			url = URLEncoder.encode(url, "UTF-8");
			httpClient.get(url, new FileAsyncHttpResponseHandler(file){
				@Override
				public void onSuccess(int status, Header[] headers,	File response) {
					downloadState = 1;

				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable error, File response) {
					// A 404 shows the not-found string through CC_Main.appContext; any other
					// failure shows a generic toast on the activity.
					if(statusCode == HttpURLConnection.HTTP_NOT_FOUND) 
						Toast.makeText(CC_Main.appContext, R.string.ccl_file_not_found, Toast.LENGTH_SHORT).show();
					else 
						Toast.makeText(activity, "Download failed", Toast.LENGTH_SHORT).show();

					LogConfig.error(Module.MOD_MSG_BCAST_RESP, "CC_MsgBcastRespListAdap", "Get Failure: HTTP Status Code " 
				    	     + statusCode);
				    // Removes the file so getView's exists-and-non-empty test does not show the
				    // document as local.
				    response.delete();
				}

				@Override
				public void onRetry(int retryNo) {
					
				}

				@Override
				public void onFinish() {
					// onFinish runs after onSuccess or onFailure, so 3 is set only when success
					// did not already set 1.
					if(downloadState == 0) {
						downloadState = 3;
					}
				}

				@Override
				public void onStart() {
					
				}
			
				
			});
			
		} catch (Exception e) {
			LogConfig.error(Module.MOD_MSG_BCAST_RESP, "CC_MsgBcastRespListAdap", "file Download hit exception");
			e.printStackTrace();
		}
	} // end of downloadDocument
		 
	
	/**
	 * Fetches a full-size image into the public Pictures folder under the name checked by
	 * fileInFolder, using the same downloadState signalling as downloadDocument. A request is made
	 * only when the file does not already exist.
	 */
	public void downloadPicture(String filename, String serverUrl, String schoolId){
		downloadState = 0;
		LogConfig.debug(Module.MOD_MSG_BCAST_RESP, "CC_MsgBcastRespListAdap",
				"Picturedownload: filename is "+filename+" and Picturedownload: URL is "+serverUrl);
		try {
			File path = Environment.getExternalStoragePublicDirectory(
		        		 Environment.DIRECTORY_PICTURES);
			File file = fileInFolder(path, filename);
			
			if (file.exists()) { 
				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath()); 
				
			} else {
				file.createNewFile();
				// Same layout as the document URL but with "/full/", e.g. "42/full/pic.jpg".
				String url = serverUrl + schoolId + "/full/" + filename;
				url = URLEncoder.encode(url, "UTF-8");
				httpClient.get(url, new FileAsyncHttpResponseHandler(file){
					@Override	
					public void onSuccess(int status, Header[] headers,	File response) {
						// Passes the downloaded file to fileStore.deleteThumbnail before reporting
						// success.
						fileStore.deleteThumbnail(response);
						downloadState = 1;
						
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable error, File response) {
						if(statusCode == HttpURLConnection.HTTP_NOT_FOUND) 
							Toast.makeText(CC_Main.appContext, R.string.ccl_file_not_found, Toast.LENGTH_SHORT).show();
						else 
							Toast.makeText(activity, "Download failed", Toast.LENGTH_SHORT).show();

						LogConfig.error(Module.MOD_MSG_BCAST_RESP, "CC_MsgBcastRespListAdap", "Get Failure: HTTP Status Code " 
					    	     + statusCode);
					    // Deletes the failed file so loadImage and the next click treat the image
					    // as not downloaded.
					    response.delete();
					    
					}

					@Override
					public void onRetry(int retryNo) {
					}

					@Override
					public void onFinish() {
						if(downloadState == 0) {
							downloadState = 3;
						}
					}

					@Override
					public void onStart() {
				        
					}
				});
			}		
		}catch (Exception e) {
			LogConfig.error(Module.MOD_MSG_BCAST_RESP, "CC_MsgBcastRespListAdap", "imageDownload hit exception");
			e.printStackTrace();
		}
	} // end of downloadPicture
	
	
/**
 * An empty list still reports one row, so getView can return the "no messages" placeholder;
 * otherwise the count is the list size.
 */
@Override
   public int getCount() {
	if ( items.size() <= 0)
		return 1;
    return items.size();
   }
 
   @Override
   public Object getItem(int position) {
    return position;
   }
 
   @Override
   public long getItemId(int position) {
    return position;
   }
   @Override
	public int getViewTypeCount() {
		return 2;
	}
   
   /**
    * Caches a row's child views; state is 0 for response rows and 1 for the ad row, and item is
    * the DownloadState last bound to the row.
    */
   public static class ResponseViewHolder {
		public TextView titleView; 
		public TextView timeView;
		public TextView fromView;
		public TextView statusView;
		public ImageView imageView;
		public TextView fileNameView;
		public DownloadState item;
		public int state;   	
   }
   
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// These hold masked flag bits, so each is either 0 or the bit value itself.
		int recalledMessage = 0;
		int origSenderBlocked = 0;
		
	    if (items.size() > 0) {
	    
	    currentItem = null;
	    currentItem = (DownloadState) items.get(position);
	    database = DataStore.getInstance(activity);
	    if (currentItem.getUrl().equals("ads")) {
	    	vi = adView;
	    	// adId is filled by the response branch below; until a response row has been bound,
	    	// null is passed.
	    	AdItem ad = fileStore.getAdForSchool(adId);
	    	if (ad != null) {
	    		// Binding counts a run only for ads at retryLevel; a tap in ResponseClickListener
	    		// counts one only for ads at pendingLevel.
	    		if (ad.getLevel() == AppSession.retryLevel) {
	    			database.incrementAdRunCount(ad.getId());
	    		}
	    		// Stores the ad id in the item so ResponseClickListener can fetch the same ad with
	    		// getAd(getSize()).
	    		currentItem.setSize(ad.getId());
	    		adHolder.fromView.setText(appContext.getResources().getText(R.string.ad_spon_text));
	    		// Ad images are read from the app's internal files directory, not from the public
	    		// Pictures folder.
	    		File path = appContext.getFilesDir();
				File file = new File(path, ad.getImageFile());
				Bitmap mybitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				// A decoded image replaces the text entirely; without one, the row shows the ad's
				// title and text instead.
				if (mybitmap != null) {
					adHolder.titleView.setText(null);
					adHolder.timeView.setText(null);
					adHolder.imageView.setImageBitmap(mybitmap);
					adHolder.imageView.setMinimumHeight(AppSession.listSize);
					adHolder.imageView.setScaleType(ScaleType.FIT_XY);
					adHolder.imageView.setVisibility(View.VISIBLE);
				} else {
					adHolder.imageView.setImageBitmap(null);
					adHolder.titleView.setText(ad.getTitle());
					adHolder.timeView.setText(ad.getText());
				}
				vi.setBackgroundColor(appContext.getResources().getColor(R.color.app_background));
				vi.setTag(adHolder);
				// A new listener on each bind, because the shared view's position changes.
				vi.setOnClickListener(new ResponseClickListener(position));
	    	}
	    } else { // not an ad
		    if(convertView == null) {//create a new view
		    
		     vi = inflater.inflate(R.layout.cc_msg_bcast_response_item, null); // created new view
		     holder = new ResponseViewHolder();
		     holder.state = 0;
		     holder.titleView = (TextView) vi.findViewById(R.id.msg_bcast_resp);
		     holder.timeView = (TextView) vi.findViewById(R.id.rtimestp);
		     holder.fromView = (TextView) vi.findViewById(R.id.msgfrom);
		     holder.statusView = (TextView) vi.findViewById(R.id.status);
		     holder.imageView = (ImageView) vi.findViewById(R.id.msg_bcast_resp_img);
		     holder.fileNameView = (TextView) vi.findViewById(R.id.msg_bcast_rsp_filename);
		     vi.setTag(holder);
		    } else { //recycle existing view
		     // A recycled view carries its holder in the tag set when it was inflated.
		     holder = (ResponseViewHolder)vi.getTag();
		    }
		    // a recycled ad row cannot be reused for a response
		    if (holder.state == 1) {
		    	// The holder could be adHolder, whose views belong to the ad layout, so a response
		    	// layout is inflated instead.
		    	vi = inflater.inflate(R.layout.cc_msg_bcast_response_item, null); // created new view
			     holder = new ResponseViewHolder();
			     holder.state = 0;
			     holder.titleView = (TextView) vi.findViewById(R.id.msg_bcast_resp);
			     holder.timeView = (TextView) vi.findViewById(R.id.rtimestp);
			     holder.fromView = (TextView) vi.findViewById(R.id.msgfrom);
			     holder.statusView = (TextView) vi.findViewById(R.id.status);
			     holder.imageView = (ImageView) vi.findViewById(R.id.msg_bcast_resp_img);
			     holder.fileNameView = (TextView) vi.findViewById(R.id.msg_bcast_rsp_filename);
			     vi.setTag(holder);
		    	
		    }
		    // Now read data from the currentItem and populate the fields.  
		    holder.titleView.setText(null);
		    // Recycled rows keep the previous message's text, scale type and bounds settings, so
		    // these are reset before binding.
		    holder.fileNameView.setText(null);
		    holder.imageView.setScaleType(ScaleType.FIT_START);
		    holder.imageView.setAdjustViewBounds(false);
		    // A recycled row's image may still hold another message's click listener and tag.
		    holder.imageView.setOnClickListener(null);
		    holder.imageView.setClickable(false);
		    holder.imageView.setTag(null);
		    currentItem = null;
		    // The item is read again here because the ad branch above shares this field.
		    currentItem = (DownloadState) items.get(position);
		    holder.item = currentItem;
		    String key = currentItem.getUrl();
		    database = DataStore.getInstance(activity);
			// The item's URL is used as the message key in DataStore.
			MessageRecord msg = database.getMessage(key);
			if (adId == null) {
				// msg.getKey() is also used as the school id at download time, so ad lookups are
				// keyed by the school of the first message bound.
				adId = msg.getKey();
			}
			int flags = msg.getFlags();
	        recalledMessage = (flags & 0x800); // recalled flag
	        // The sender is itself stored as a MessageRecord; its flags hold the blocked bit and
	        // its status holds the unread-response count used below.
	        MessageRecord sender = database.getMessage(msg.getSender());
	        origSenderBlocked = (sender.getFlags() & 0x100); // sender blocked flag
	        // The message's category is compared with the user key to choose the self or other row
	        // background.
	        boolean isFrom = (msg.category.equals(fileStore.getUserKey()));
		    vi.setBackgroundResource((isFrom? R.drawable.msglist_row_self_selector:
		    	R.drawable.msglist_row_other_selector)); 
		    String attachmentName = msg.getFileName();
		    // Text-only message: the title comes from the item's getPath() and is bold while bit 1
		    // (unread) is set.
		    if(attachmentName == null || attachmentName.equals("")){
		    	if ((flags & 1) > 0) { // unread
		    		holder.titleView.setTypeface(Typeface.DEFAULT_BOLD);
		        } else {
		        	holder.titleView.setTypeface(Typeface.DEFAULT);
		        } 
		        holder.titleView.setText(currentItem.getPath());
		        holder.imageView.setImageBitmap(null);
		    } else {
		    	holder.titleView.setText("");
		    			        
		        int fileFlags = msg.getFlags();
		        int attachmentsFlag = fileFlags & 0x200; // has attachment
		        // Document icons and listeners are set only when the attachment bit is present;
		        // images are handled further down regardless of that bit.
		        if (attachmentsFlag > 0 ) {
		        	boolean isImage = AppSession.isImageFile(attachmentName);
		        	if (!isImage) {
		        		try {
		        			String path = AppSession.buildAttachmentPath(isImage, attachmentName, null);
		        			File file = new File(path);
		        			// The text after the first dot is shown; "report.final.pdf" gives
		        			// "final.pdf".
		        			int suffixPos = attachmentName.indexOf(".");
		        			if (suffixPos != -1) {
		        				holder.fileNameView.setText(attachmentName.substring(suffixPos + 1));
		        			}
		        			// A file that is present but empty still counts as not downloaded.
		        			if (file.exists() && file.length() > 0) {
		        				holder.imageView.setImageResource(R.drawable.doc_local);
		        				currentItem.markFinished();
		        			} else {
		        				holder.imageView.setImageResource(R.drawable.doc_dnload);
		        			}
		        		} catch (IOException e) {}
		        		 // Only documents not yet local get a click handler; finished items open
		        		 // through the handler's else branch on a later bind.
		        		 if(!currentItem.isFinished()){
						  	Log.v("CC_MBcst_Rsp_Lst_Adap", "Getview: Adding doc listener since file not downloaded. Filename: "+attachmentName );
				        	holder.imageView.setTag(currentItem);
				        	holder.imageView.setLongClickable(true);
				        	holder.imageView.setOnClickListener(new OnClickListener(){
				        	    public void onClick(View view) {
				        	      // The item comes from the view's tag because currentItem has
				        	      // moved on to whichever row was bound last.
				        	      selectedItem = (DownloadState) view.getTag();
				        	      if(!selectedItem.isFinished()){
				        	    	  String url = selectedItem.getUrl();
				        	    	  MessageRecord msg = database.getMessage(url);
				        	    	  fileName = msg.getFileName();
				        	    	  schoolId = msg.getKey();
				        	    	  school = database.getSchool(schoolId);
				        	    	  serverUrl = school.getServerUrl();
				        	    	  // Shown on the UI thread before the request starts; the
				        	    	  // worker thread dismisses it.
				        	    	  progressDialog.show();
				        	    	  downloadDocument(fileName, serverUrl, schoolId);
				        	    	  Thread thread = new Thread(new Runnable() {
				        	    		    public void run()
				        	    		    {
				        	    		    	// Prepares a Looper for this worker thread, which
				        	    		    	// Android requires before some UI helpers such as
				        	    		    	// Toast can be used from it.
				        	    		    	Looper.prepare();	
				        	    		    	int count = 0;
				        	    		    	// At most 30 polls of 2 seconds, about 60 seconds;
				        	    		    	// it stops early once the state becomes 1 or 3.
				        	    		    	while(downloadState == 0 && count < 30) {
				        	    		    		count++;
				        	    		    		try {
				        	    		    			LogConfig.debug(Module.MOD_MSG_LIST, "CC_MBcst_Rsp_Lst_Adap", 
				        	    		    					"Waiting for Document to download");
				        	    		    			Thread.sleep(2000);
				        	    		    		} catch (InterruptedException e) {
				        	    		    			e.printStackTrace();
				        	    		    		}
				        	    		    	}
				        	    		    	// Copied once so that the branch below is based on a
				        	    		    	// single read of the shared field.
				        	    		    	final int downloadSucceded = downloadState;
				        	    		    	progressDialog.dismiss();
				        	    		    	if (downloadSucceded == 1) {
				        	    		    		LogConfig.debug(Module.MOD_MSG_LIST, "CC_MBcst_Rsp_Lst_Adap", 
				        	    		    				"File has been downloaded successfully");
				        	    		    		// View and adapter updates must run on the UI
				        	    		    		// thread.
				        	    		    		activity.runOnUiThread(new Runnable() {  //run on ui thread
				        	    		    		    public void run(){
				        	    		    				try {
				        	    		    					String path = AppSession.buildAttachmentPath(false, fileName, null);
				        	    		    		        	File file = new File(path);
				        	    		    		        	if (file.exists()) {
				        	    		    		        		holder.imageView.setImageResource(R.drawable.doc_local);
				        	    		    		        		int suffixPos = fileName.indexOf(".");
				        		        		        			if (suffixPos != -1) {
				        		        		        				holder.fileNameView.setText(fileName.substring(suffixPos + 1));
				        		        		        			}
				        	    		    		        		DownloadState item = selectedItem;
				        	    		    		        		// Marked finished so the next click on this item
				        	    		    		        		// opens the document instead of downloading it
				        	    		    		        		// again.
				        	    		    		        		item.markFinished();
				        	    		    		        		String url = item.getUrl();
				        	    		    		        		MessageRecord msg = database.getMessage(url);
				        	    		    		        		int fileFlags = msg.getFlags();
				        	    		    		                // Clears the unread bit and decrements the sender's
				        	    		    		                // unread count, never below zero: a status of 3 is
				        	    		    		                // saved as 2, while 0 is left unchanged.
				        	    		    		                int unreadFlag = fileFlags & 1;
				        	    		    		                if (unreadFlag > 0) {
				        	    		    		                	database.clearMessageFlag(url, 1);
				        	    		    		                	MessageRecord sender = database.getMessage(msg.getSender());
				        	    		    		                	int numUnreadResponses = sender.status;
				        	    		    		                	if (numUnreadResponses > 0) {
				        	    		    		                		--numUnreadResponses;
				        	    		    		                		database.updateMessageInt( msg.getSender(), "num_unread_responses", 
				        	    		    		                				numUnreadResponses);
				        	    		    		                	}
				        	    		    		                }
				        	    		    		        		Toast.makeText(activity, "File downloaded, long press to view", 
				        			    	    		    			 Toast.LENGTH_SHORT).show();
				        			    	    		    		 // Rebinds the rows so they pick up the new icon and
				        			    	    		    		 // read state.
				        			    	    		    		 notifyDataSetChanged();
				        	    		    		        	}
				        	    		    				} catch (IOException ie) {
				        	    		    					progressDialog.dismiss();
				            	    		    				LogConfig.debug(Module.MOD_MSG_LIST, "CC_MBcst_Rsp_Lst_Adap", 
				            	    		    						"Downloaded File could not be saved");
				            	    		    			}
				        	    		    		    }
				        	    		    		}); //end of runonUiThread
				        	    		    	} else {
				        	    		    		LogConfig.debug(Module.MOD_MSG_LIST, "CC_MBcst_Rsp_Lst_Adap", 
				        	    		    			"File has not been downloaded successfully");
				        	    		    	}
				        	    		    }
				        	    		   }); //end of Thread run
				        	    		    thread.start();
				        	    	  
				        	      } else {
				        	    	  ((CC_Msg_Bcast_Resp_List)activity).openDocument(selectedItem.getUrl());
				        	      }
				        	    }
				        	  });
				        	}
		        	}
		        }
		        // Tries the full image first, then a thumbnail named "T" plus the attachment name
		        // ("pic.jpg" gives "Tpic.jpg"), then falls back to the download icon.
		        if(AppSession.isImageFile(attachmentName)){
		        	Bitmap curbmp = loadImage(attachmentName);
		            if(curbmp == null){
		            	String thumbFileName = "T"+attachmentName;
		            	curbmp = loadImage(thumbFileName);
		            	if(curbmp == null)							          		
		            		holder.imageView.setImageResource(R.drawable.dnload_image);
		            	else {
		            		holder.imageView.setImageBitmap(curbmp);
		            		holder.imageView.setVisibility(View.VISIBLE);
		            	}
		                
		            	Log.v("CC_MBcst_Rsp_Lst_Adap", "Getview: Adding listener since file not downloaded. Filename: "+thumbFileName );
		                // The full image is not local, so a click must fetch it; the tag carries
		                // the item for the handler.
		                holder.imageView.setTag(currentItem);
		                holder.imageView.setLongClickable(true);
		                holder.imageView.setOnClickListener(new OnClickListener(){
		                	public void onClick(View view) {
		                		selectedItem = (DownloadState) view.getTag();
		                		// Only items still in state 0 load or download; any other state
		                		// opens the attachment through the activity.
		                		if(selectedItem.getState() == 0){
		                			String url = selectedItem.getUrl();
		                			MessageRecord msg = database.getMessage(url);
		                	    	  fileName = msg.getFileName();
		                	    	  schoolId = msg.getKey();
		                	    	  school = database.getSchool(schoolId);
		                	    	  serverUrl = school.getServerUrl();

		                			if(AppSession.isImageFile(fileName) == true){
		                				if (selectedItem.getState() == 0) {
		                					// Checks the Pictures folder first, since the file may
		                					// have arrived after this row was bound.
		                					Bitmap bitmap = loadImage(fileName);
		                				          if( bitmap!= null && !bitmap.equals("")){
		                			              selectedItem.setImage(bitmap);
		                			              selectedItem.markReady();
		                			              holder.imageView.setImageBitmap(bitmap);
		                			              holder.imageView.setVisibility(View.VISIBLE);
		                			              notifyDataSetChanged();
		                			          } else { //file not downloaded yet so download
		                			        	  // Same show, download and poll sequence as for
		                			        	  // documents, but with downloadPicture.
		                			        	  progressDialog.show();
		                				          downloadPicture(fileName, serverUrl, schoolId);
		                				          Thread thread = new Thread(new Runnable() {
		                		            	    public void run()
		                		            	    {
		                		            	    	Looper.prepare();	
		                		            	    	int count = 0;
		                		            	    	while(downloadState == 0 && count < 30) {
		                		            	    		count++;
		                		            	    		try {
		                		            	    			LogConfig.debug(Module.MOD_TCH_MSG_RESP, "CC_MBcst_Rsp_Lst_Adap", 
		                		            	    					"Waiting for picture to download");
		                		            	    			Thread.sleep(2000);
		                		            	    		} catch (InterruptedException e) {
		                		            	    			e.printStackTrace();
		                		            	    		}
		                		            	    	}
		                		            	    	final int downloadSucceded = downloadState;
		                		            	    	progressDialog.dismiss();
		                		            	    	if (downloadSucceded == 1) {
		                		            	    		LogConfig.debug(Module.MOD_TCH_MSG_RESP, "CC_MBcst_Rsp_Lst_Adap", 
		                		            	    				"File has been downloaded successfully");
		                		            	    		// Decoded on the worker thread and handed over
		                		            	    		// through the loadedBitmap field.
		                		            	    		loadedBitmap = loadImage(fileName);
		                		            	    		if( loadedBitmap != null && !loadedBitmap.equals("")){
		                		            	    			activity.runOnUiThread(new Runnable() {  //run on ui thread
			                		            	    		    public void run(){
			                		            	    		    	selectedItem.setImage(loadedBitmap);
			                		    				              	selectedItem.markReady();
			                		    				              	holder.imageView.setImageBitmap(loadedBitmap);
       		    				              	                    holder.imageView.setVisibility(View.VISIBLE);
			                		    				              	DownloadState item = selectedItem;
			                		    				              	String url = item.getUrl();
			                		    				              	MessageRecord msg = database.getMessage(url);
			                		                		            int fileFlags = msg.getFlags();
			                		                		            int unreadFlag = fileFlags & 1;
			                		    				              	if (unreadFlag > 0) {
			                		    				              		// Same unread-bit clearing and sender count
			                		    				              		// decrement as for documents.
			                		    				              		database.clearMessageFlag(url, 1);
			                		    				              		MessageRecord sender = database.getMessage(msg.getSender());
			                		    				              		int numUnreadResponses = sender.status;
			                		    				              		if (numUnreadResponses > 0) {
			                		    				              			--numUnreadResponses;
			                		    				              			database.updateMessageInt( msg.getSender(), "num_unread_responses", 
			                		    				              					numUnreadResponses);
			                		    				              		}
			                		    				              	}
			                		    				              	notifyDataSetChanged();
				                		    		              	}
				                		            	           }); //end of runonUiThread
		                		            	    		} else {
		                		            	    			LogConfig.error(Module.MOD_TCH_MSG_RESP, "CC_MBcst_Rsp_Lst_Adap", 
		                			            	    			"File downloaded but NOT OK");
		                		            	    		}
		                		            	    	} else {
		                		            	    		LogConfig.debug(Module.MOD_TCH_MSG_RESP, "CC_MBcst_Rsp_Lst_Adap", 
		                		            	    			"File has not been downloaded successfully");
		                		            	    	}
		                		            	    }
		                		            	   }); //end of Thread run
		                				          thread.start();
		                			          } //end of else - downloadPicture
		                				 	} //end of if selectedItem is initial
		                		    } else {
		                		    	((CC_Msg_Bcast_Resp_List)activity).openDocument(selectedItem.getUrl());
		                		    }
		                		} //end of if selected is Initial
		                		else {
		                			((CC_Msg_Bcast_Resp_List)activity).openDocument(selectedItem.getUrl());
		                		}
		                	} //end of onClick
		                });
		            } else {
		            	// Full image present: it is marked ready and shown fitted to the center
		            	// with bounds adjusted to the image.
		            	currentItem.markReady();
		            	holder.imageView.setImageBitmap(curbmp);
		            	holder.imageView.setAdjustViewBounds(true);
		            	holder.imageView.setScaleType(ScaleType.FIT_CENTER);
		            	
		            	holder.imageView.setVisibility(View.VISIBLE);
		            }
		        	
		        }
		    }
	    	// Bit 0x10 shows "Pending" in the time view; otherwise the item's getFilename() value
	    	// is shown there.
	    	if ((msg.getFlags() & 0x10) > 0) { // pending
			
				holder.timeView.setText("Pending");
			} else {
				holder.timeView.setText(currentItem.getFilename());
			}
		  
	    // For a blocked sender the sender line is blanked; otherwise it shows the item's
	    // getThumbnail() value after "From: ".
	    if (origSenderBlocked > 0) {
	    		holder.fromView.setText("");
	    } else {
	    		holder.fromView.setText("From: " + currentItem.getThumbnail());
	    }
	    // recalledMessage holds the masked bit, so it equals 0x800 only when that bit is set.
	    if (recalledMessage == 0x800) {
	    	holder.statusView.setText("Recalled message");
	    	holder.statusView.setTextColor(Color.RED);
	    } else {
	    	holder.statusView.setText("Private response");
	    	holder.statusView.setTextColor(AppSession.defaultColor);
	    }
	    // A new listener on each bind, holding this position for the row.
	    vi.setOnClickListener(new ResponseClickListener(position));
	    vi.setLongClickable(true);
	    }
	    } else { 
	        // The placeholder is inflated on every call, even when a convertView is passed in.
	        vi=inflater.inflate(R.layout.cc_msg_bcast_response_item, null);
	        holder = new ResponseViewHolder();
	        holder.state = 0;
	        holder.titleView = (TextView) vi.findViewById(R.id.msg_bcast_resp);
			holder.timeView = (TextView) vi.findViewById(R.id.rtimestp);
			holder.fromView = (TextView) vi.findViewById(R.id.msgfrom);
			holder.statusView = (TextView) vi.findViewById(R.id.status);
			holder.imageView = (ImageView) vi.findViewById(R.id.msg_bcast_resp_img);
			holder.fileNameView = (TextView) vi.findViewById(R.id.msg_bcast_rsp_filename);
			vi.setTag(holder);
	        holder.titleView.setText("There are no messages to display");
	        holder.timeView.setText(null);
	        holder.statusView.setText(null);
	        holder.fromView.setText(null);
	        holder.imageView.setImageBitmap(null);
	        
	      }
	   return vi;
	  }
	 
		
	@Override
	public void onClick(View v) {
	}
	
	/**
	 * Captures the row position when the row is bound; on a tap it reads the holder from the
	 * view's tag and the item from the list, then always asks CC_Msg_Bcast_Resp_List to open that
	 * position.
	 */
	private class ResponseClickListener implements OnClickListener {
		private int position;

		ResponseClickListener(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View view) {
			String url;
			selectedHolder = (ResponseViewHolder)view.getTag();
			tappedItem = (DownloadState) items.get(position);
			 database = DataStore.getInstance(activity);
			url = tappedItem.getUrl();
			// For an ad, the ad is fetched again by the id stored in the item's size, and a run is
			// counted when its level equals pendingLevel.
			if (url.equals("ads")) {
				AdItem ad = database.getAd(tappedItem.getSize());
				if (ad.getLevel() == AppSession.pendingLevel) {
					database.incrementAdRunCount(ad.getId());
				}
			} else {
				MessageRecord msg = database.getMessage(url);
		    	fileName = msg.getFileName();
		    	schoolId = msg.getKey();
		    	school = database.getSchool(schoolId);
		    	serverUrl = school.getServerUrl();
		    	// Only messages without an attachment are marked read on tap; attachment messages
		    	// are marked read after a download completes.
		    	if (fileName == null || fileName.equals("")) {
		    			if ((msg.getFlags() & 1) > 0) { // unread
		    				database.clearMessageFlag(url, 1);
		    				MessageRecord sender = database.getMessage(msg.getSender());
		    		        // The sender's status holds its unread-response count, decremented
		    		        // here but never below zero.
		    		        int numUnreadResponses = sender.status;
		    		        if (numUnreadResponses > 0) {
		    		        	--numUnreadResponses;
		    		        	database.updateMessageInt( msg.getSender(), "num_unread_responses", 
		    		        			numUnreadResponses);
		    		        }
		    			}
		    			// Removes the bold style set for unread messages in getView.
		    			selectedHolder.titleView.setTypeface(Typeface.DEFAULT);
				}
			}
			((CC_Msg_Bcast_Resp_List)activity).openResponse(position);
			
		}
		
	}

}
