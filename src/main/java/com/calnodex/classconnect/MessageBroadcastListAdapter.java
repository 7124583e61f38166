/*
 * Binds a list of broadcast messages, with ad rows mixed in, to list rows, and fetches attachments
 * when a row is tapped. getView reads each MessageItem's kind. "ads" rows reuse one shared ad
 * view, filled from the ad for the school of the last message row bound. Other rows look up their
 * stored record by kind and show the recipient, title, timestamp, status and any local attachment.
 * Taps reach ItemClickListener, which either starts downloadDocument or downloadPicture together
 * with a thread that polls downloadStatus, or hands the position to the activity's openItem. The
 * click path and the polling threads share selectedMessage, viewHolder, filename and bitmap, so
 * each tap overwrites what an earlier tap stored there.
 */
package com.calnodex.classconnect;

import android.app.Activity;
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
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Header;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import com.calnodex.classconnect.LogConfig.Module;

/**
 * Registered as a View.OnClickListener, but its own onClick has an empty body; row taps are
 * handled by the ItemClickListener instances that getView attaches to each row.
 */
public class MessageBroadcastListAdapter extends BaseAdapter  implements View.OnClickListener {

	private Activity activity;

	/**
	 * Untyped list whose elements getView and the click listener cast to MessageItem. The caller's
	 * list is held by reference, so changes the caller makes appear once notifyDataSetChanged
	 * runs.
	 */
	private ArrayList messages;
	/**
	 * Static, so each new adapter replaces the inflater that every instance uses.
	 */
	private static LayoutInflater inflater = null;
	private Context appContext;
	
	MessageItem currentMessage = null;

	private AsyncHttpClient asyncClient = null;
	
	/**
	 * One status field serves every download. Each start resets it to 0, and the callbacks below
	 * set it to 1 or 3. The polling threads stop waiting once it is non-zero, and only 1 leads to
	 * a refresh. It is 0 only while a download runs.
	 */
	int downloadStatus = 3;
	/**
	 * These four are set by the click listener and read later by the polling threads and their
	 * UI-thread callbacks, so a second tap before a poll ends replaces them.
	 */
	MessageItem selectedMessage = null;
	ViewHolder viewHolder;
	Bitmap bitmap = null;
	String filename = null;
	
	DataStore messageDb;
	
	AppSession fileUtils = AppSession.getInstance();
	String adKey=null;

	/**
	 * Starts at 30, one of the two values for which getView fills the text and file name columns.
	 * It is reloaded from getSchoolType on every message row bind.
	 */
	int schoolType = 30;
	
	/**
	 * Custom adapter for list
	 */
	public MessageBroadcastListAdapter(Activity a, ArrayList d,
			Resources resLocal) {

		/********** Take passed values **********/
		activity = a;
		messages = d;
		if (asyncClient == null) {
			asyncClient = new AsyncHttpClient(true, 0, 0);
		}

		/*********** Layout inflator to call external xml layout () **********************/
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		appContext = activity.getApplicationContext();

		// One ad view is built here and returned by getView for every ad position. Type 1 on its
		// holder lets getView recognise it when the list hands it back as a recycled view.
		adView = inflater.inflate(R.layout.cc_ad_list_item, null);
		adHolder = new ViewHolder();
		adHolder.image = (ImageView) adView.findViewById(R.id.ad_img);
		adHolder.sentTo = (TextView) adView.findViewById(R.id.ad_spon);
		adHolder.thread = (TextView) adView.findViewById(R.id.ad_title);
		adHolder.totalResp = (TextView) adView.findViewById(R.id.ad_text);
		adHolder.type = 1;
		// Tagged now, so the shared view also carries its holder when no ad is found for it.
		adView.setTag(adHolder);
	}
	 
	 View adView;
	 ViewHolder adHolder;
	 
	/**
	 * Fetches a document attachment into the path from buildAttachmentPath and reports the outcome
	 * only through downloadStatus, which callers must poll. Setting 0 before the request starts
	 * means a poller started right after this call sees a running download.
	 */
	private void downloadDocument(String fileName, String schoolServiceurl,
			String schoolUniqueId) {
		
		downloadStatus = 0;
		LogConfig.debug(Module.MOD_MSG_LIST, "CC_Msg_Bcast_List_Adap", "FileDownload: filename is "
				+ fileName + " and URL is " + schoolServiceurl);
		
		try {
			String picturePath = AppSession.buildAttachmentPath(
					false,fileName, null);
			File attachmentFile = new File(picturePath);
			// Creates the empty target file that the response handler writes into.
			attachmentFile.createNewFile();				
			
			// No separator is added between the service URL and the id, so with URL "S/" and id
			// "42", the file "a.pdf" is requested from "S/42/doc/a.pdf".
			String urlString = schoolServiceurl + schoolUniqueId + "/doc/"
					+ fileName;
			
			asyncClient.get(urlString, new FileAsyncHttpResponseHandler(attachmentFile) {

				@Override
				public void onRetry(int retryCount) {
				}

				@Override
				public void onFinish() {
					// onFinish runs after either outcome. onFailure leaves the status at 0, so
					// after a failure it is this line that stops the pollers, while a success
					// keeps its 1.
					if (downloadStatus == 0) {
						downloadStatus = 3;
				}
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						File response) {
					downloadStatus = 1;
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, File errorResponse) {
					
					// A 404 shows the not-found string through the main activity's app context;
					// any other failure status shows a generic message.
					if (statusCode == 404) {
						Toast.makeText(CC_Main.appContext,
								R.string.ccl_file_not_found,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(activity,
								"Download failed",
								Toast.LENGTH_SHORT).show();
					}

					LogConfig.error(Module.MOD_MSG_LIST, "CC_Msg_Bcast_List_Adap", "Get Failure: HTTP Status Code "
							+ statusCode);
					// Deleting the partial file means getView, which counts only a non-empty file,
					// keeps showing the download icon, and a later tap fetches again.
					errorResponse.delete();
				}

				@Override
				public void onStart() {
					// URL encoding is switched off on the shared client as each request starts, so
					// the file name is sent as given.
					asyncClient.setURLEncodingEnabled(false);
				}
			});
		} catch (Exception e) {
			LogConfig.error(Module.MOD_MSG_LIST, "CC_Msg_Bcast_List_Adap", "file Download hit exception");
			e.printStackTrace();
		}
	}
		
	
	/**
	 * Loads a picture from the public Pictures folder. Returns null when the file is missing,
	 * empty or undecodable, or when the name is rejected. Empty or undecodable files are deleted
	 * while no download runs, so a later downloadPicture, which only fetches absent files,
	 * fetches them again.
	 */
	public Bitmap loadLocalBitmap(String fileName) {
		Bitmap picture = null;	
		try {
			File folder = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			File file = resolveInFolder(folder, fileName);
			Log.v("CC_Msg_Bcast_List_Adap", "getPicture: path, filename" + folder.getAbsolutePath() + ", " + fileName);
			// Any one of the three checks passing enters this branch; a missing file fails all
			// three and is only logged.
			if (file.isFile() || file.exists() || file.canRead()) {
				if (file.length() > 0) {
					picture = BitmapFactory.decodeFile(file.getAbsolutePath());
					if (picture != null) {
						return picture;
					}
				}
				// Empty or undecodable file, unless it is still being downloaded
				if (downloadStatus != 0)
					file.delete();

			} else {
				Log.e("CC_Msg_Bcast_List_Adap", "image file has not yet been downloaded");
			}
		} catch (Exception e) {
			Log.e("CC_Msg_Bcast_List_Adap", "imageDownload hit exception");
			e.printStackTrace();
		}	
		return picture;		
	}
	
	/**
	 * Joins the name onto the folder and throws IOException unless the canonical result lies under
	 * the folder's canonical path plus a separator. For example "../x.png" resolves outside
	 * Pictures and is rejected; both callers catch the exception and log it.
	 */
	private static File resolveInFolder(File folder, String fileName) throws IOException {
		File file = new File(folder.getAbsolutePath() + "/" + fileName);
		String base = folder.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid file name: " + fileName);
		}
		return file;
	}

	/**
	 * Fetches a full image into the public Pictures folder. When a file with that name already
	 * exists, it only decodes it and discards the result, and no request is made, so this call
	 * leaves downloadStatus at 0.
	 */
	public void downloadPicture(String fileName, String schoolServiceurl, String schoolUniqueId) {
		
		downloadStatus = 0;
		LogConfig.debug(Module.MOD_MSG_BCAST, "CC_MsgBcastListAdap", "Picturedownload: filename is " + fileName + " and Picturedownload: URL is " + schoolServiceurl);
		try {
			File folder = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			File file = resolveInFolder(folder, fileName);
			if (file.exists()) {
				BitmapFactory.decodeFile(file
						.getAbsolutePath());
			} else {
				file.createNewFile();
				// Same URL shape as documents, but under "/full/": URL "S/" and id "42" give
				// "S/42/full/p.jpg".
				String urlString = schoolServiceurl + schoolUniqueId + "/full/" + fileName;
				asyncClient.get(urlString, new FileAsyncHttpResponseHandler(file) {

					@Override
					public void onRetry(int retryCount) {
						Log.v("CC_Msg_Bcast_List_Adap", "Image Download HTTP GET Retry: " + retryCount);
					}

					@Override
					public void onFinish() {
						if (downloadStatus == 0) {
							downloadStatus = 3;
					}
						}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							File response) {
						// Passes the downloaded file to deleteThumbnail before reporting success
						// through the status field.
						fileUtils.deleteThumbnail(response);
						downloadStatus = 1;
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, File errorResponse) {
						
						if (statusCode == 404) {
							Toast.makeText(CC_Main.appContext,
									R.string.ccl_file_not_found,
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(activity,
									"Download failed",
									Toast.LENGTH_SHORT).show();
						}


						Log.e("CC_Msg_Bcast_List_Adap", "Get Failure: HTTP Status Code " + statusCode);
						// Removing the partial file lets a later tap, which only downloads absent
						// files, try again.
						errorResponse.delete();
					}

					@Override
					public void onStart() {
						asyncClient.setURLEncodingEnabled(false);
					}					
				});
			}
		} catch (Exception e) {
			Log.e("CC_Msg_Bcast_List_Adap", "imageDownload hit exception");
			e.printStackTrace();
		}
		
	}

	/***
	 * What is the size of Passed Arraylist Size
	 */
	public int getCount() {

		// An empty list still reports one row, so getView can show its "no messages" placeholder.
		if(messages.size()<=0) {
			return 1;			
		} else {
			return messages.size();            
		}
	}

	/**
	 * Returns the position itself, not the message; callers needing the item read messages
	 * directly.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Two row kinds exist. getView does not rely on the list keeping them apart and checks each
	 * recycled holder's type itself.
	 */
	public int getViewTypeCount() {
		return 2;
	}

	/****
	 * Depends upon data size called for each row , Create each ListView row
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		View vi;

		// Any non-empty list binds a real row; the else branch builds the placeholder.
		if (messages.size()>0) {
			

			currentMessage = null;
			currentMessage = (MessageItem) messages.get(position);
			messageDb = DataStore.getInstance(activity);
			// The kind "ads" marks an ad row; any other kind is used as the record key for
			// getMessage.
			String type = currentMessage.getKind();
			
			// adKey is set while binding message rows, so an ad row uses the value from the last
			// message row bound, or null (the first school) before any. When no ad is found, the
			// shared view is returned without being rebound.
			if(type.equals("ads")) {							
				vi = adView;
				
				AdItem currentAd = fileUtils.getAdForSchool(adKey);
				if(currentAd!=null) {	
					
					// An ad at retryLevel has its run count raised on every bind of its row, so
					// scrolling it back into view counts again.
					if(currentAd.getLevel()==AppSession.retryLevel){
						messageDb.incrementAdRunCount(currentAd.getKey());
					} 
					// The ad's key is stored in the item's priority field so that a later tap can
					// fetch the same ad through getAd.
					currentMessage.setPriority(currentAd.getKey());					
				    
					adHolder.sentTo.setText(appContext.getResources().getText(R.string.ad_spon_text));
					// Ad images come from the app's private files directory. When decoding fails,
					// the ad's title and text are shown instead of an image.
					File imgFile = new File(appContext.getFilesDir(), currentAd.getImageFile());
					Bitmap adImage = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

					if(adImage!=null) {
						adHolder.thread.setText(null);
						adHolder.totalResp.setText(null);
						adHolder.image.setImageBitmap(adImage);
						adHolder.image.setMinimumHeight(AppSession.listSize);
						adHolder.image.setScaleType(ImageView.ScaleType.FIT_XY);
						adHolder.image.setVisibility(View.VISIBLE);

					} else {
						adHolder.image.setImageBitmap(null);
						adHolder.thread.setText(currentAd.getTitle());
						adHolder.totalResp.setText(currentAd.getText());
					}							
					vi.setBackgroundColor(appContext.getResources().getColor(R.color.app_background));
					vi.setTag(adHolder); 
					vi.setOnClickListener(new ItemClickListener(position));							
				} 						
			}
			else {
				ViewHolder viewHolder;

				// A recycled view brings its holder back through its tag; a new view is inflated
				// and tagged.
				if ((convertView == null)) {
					vi = inflater.inflate(R.layout.cc_msg_bcast_list_item, null); 
					viewHolder = new ViewHolder();
					viewHolder.type=0;
					viewHolder.sentTo=(TextView) vi.findViewById(R.id.blsentto);
					viewHolder.thread = (TextView) vi.findViewById(R.id.msg_bcast_thr); 
					viewHolder.totalResp = (TextView) vi.findViewById(R.id.total_resp);
					viewHolder.unreadResp = (TextView) vi.findViewById(R.id.unread_resp);
					viewHolder.timestamp = (TextView) vi.findViewById(R.id.timestp);  
					viewHolder.status = (TextView) vi.findViewById(R.id.status);
					viewHolder.image = (ImageView) vi.findViewById(R.id.msg_bcast_img);
					viewHolder.fileNameView = (TextView) vi.findViewById(R.id.msg_bcastfname);
					vi.setTag(viewHolder); 
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
					vi = convertView;
				}

				// A recycled ad row cannot be reused for a message
				if (viewHolder.type==1) {
					vi = inflater.inflate(R.layout.cc_msg_bcast_list_item, null);
					viewHolder = new ViewHolder();
					viewHolder.type=0;
					viewHolder.sentTo=(TextView) vi.findViewById(R.id.blsentto);
					viewHolder.thread = (TextView) vi.findViewById(R.id.msg_bcast_thr); 
					viewHolder.totalResp = (TextView) vi.findViewById(R.id.total_resp);
					viewHolder.unreadResp = (TextView) vi.findViewById(R.id.unread_resp);
					viewHolder.timestamp = (TextView) vi.findViewById(R.id.timestp);  
					viewHolder.status = (TextView) vi.findViewById(R.id.status);
					viewHolder.image = (ImageView) vi.findViewById(R.id.msg_bcast_img);
					viewHolder.fileNameView = (TextView) vi.findViewById(R.id.msg_bcastfname);
					vi.setTag(viewHolder); 
				}

				// Clears what a recycled row may still show from its previous message before this
				// one is bound.
				viewHolder.thread.setText(null);
				viewHolder.fileNameView.setText(null);
				viewHolder.image.setScaleType(ImageView.ScaleType.FIT_START);
				viewHolder.image.setAdjustViewBounds(false);


				currentMessage = null;
				currentMessage = (MessageItem) messages.get(position);
				messageDb = DataStore.getInstance(activity);

				String key = currentMessage.getKind();
				
				MessageRecord messageRecord = messageDb.getMessage(key);	

				int mflags = messageRecord.getFlags();    		
				// isRecalled is either 0x800 or 0, which is why the status test below compares it
				// with 0x800 exactly; unreadFlag keeps only the lowest bit.
				int isRecalled = (mflags&0x800);
				int unreadFlag = mflags&1;
				int status = messageRecord.status;
				fileUtils = AppSession.getInstance();
				// This message's key picks its school type and is also the key the next ad row
				// uses.
				adKey = messageRecord.getKey();
				schoolType = fileUtils.getSchoolType(adKey);

				viewHolder.sentTo.setText("To: "+ messageRecord.recipient);
				// An own flag of 1 picks the individual-row selector; any other value picks the
				// broadcast selector.
				int id = messageRecord.getOwnFlag()==1?R.drawable.msglist_row_indv_selector:R.drawable.blist_row_selector;
				vi.setBackgroundResource(id);


				String attachmentFileName = messageRecord.getFileName();
				
				
				if(attachmentFileName!=null && !attachmentFileName.equals("")){
			
					// With an attachment, the title column stays empty; the title is shown only
					// for rows without a file.
					viewHolder.thread.setText("");

					
					boolean isImage = AppSession.isImageFile(attachmentFileName);
					

					// Attachment file is a document
					if( ((messageRecord.getFlags()&0x200)>0) && isImage==false ) {
						try {
							File docFile;
								
							String picturePath = AppSession.buildAttachmentPath(
									isImage, attachmentFileName, null);
							
							docFile = new File(picturePath);
							
							// Shows the text after the first dot: "report.final.pdf" shows
							// "final.pdf", and a name with no dot leaves the column empty.
							int index = attachmentFileName.indexOf('.');
							if(index!=-1) {
								viewHolder.fileNameView.setText(attachmentFileName.substring(index+1));
							}
							
							// A file with content marks the item downloaded, so a later tap opens
							// it instead of fetching again. The empty file made before a fetch
							// does not.
							if(docFile.exists() && docFile.length() > 0){
								viewHolder.image.setImageResource(R.drawable.doc_local);
								currentMessage.markDownloaded();
							} else {
								viewHolder.image.setImageResource(R.drawable.doc_dnload);
							}
						} catch (IOException e) {

						}

					}
					
					
					
					if(isImage) {
						
						// Tries the full image first, then the same name with a "T" prefix, so
						// "pic.jpg" falls back to "Tpic.jpg". If neither is found, the download
						// icon is shown. Finding the full image marks the item read, so a later
						// tap opens it instead of downloading.
						Bitmap picture = loadLocalBitmap(attachmentFileName);
						if(picture==null) {
							String thumbName = "T"+attachmentFileName;
							Bitmap thumb = loadLocalBitmap(thumbName);
							if(thumb==null) {
								viewHolder.image.setImageResource(R.drawable.dnload_image);								
							} else {
								viewHolder.image.setImageBitmap(thumb);	
								viewHolder.image.setVisibility(View.VISIBLE);
							}
						} else {
							currentMessage.markRead();
							viewHolder.image.setImageBitmap(picture);
							viewHolder.image.setAdjustViewBounds(true);
							viewHolder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
							viewHolder.image.setVisibility(View.VISIBLE);
						}
					}

				} else {
					// Bold when the record's status is positive or its unread bit is set.
					viewHolder.thread.setTypeface((status>0) || (unreadFlag!=0)?Typeface.DEFAULT_BOLD:Typeface.DEFAULT);
					
					viewHolder.thread.setText(currentMessage.getTitle());
					viewHolder.image.setImageBitmap(null);
				}						
				
				if( (schoolType==30) || (schoolType==20)  ) {				
	
					
					viewHolder.totalResp.setText(currentMessage.getText()); 
					viewHolder.unreadResp.setText(currentMessage.getFileName());
				}	


				// When bit 0x10 is set, "Pending" replaces the item's time.
				viewHolder.timestamp.setText( (messageRecord.getFlags()&0x10)>0?"Pending":currentMessage.getTime() );  
				
				if(isRecalled == 0x800) {    		
					viewHolder.status.setText("Recalled message");
					viewHolder.status.setTextColor(Color.RED);
				} else {
					viewHolder.status.setText("Broadcast message");    			
					viewHolder.status.setTextColor(AppSession.defaultColor);
				}  

				vi.setOnClickListener(new ItemClickListener(position));		
				vi.setLongClickable(true);
			
			}
			
		
		} else {
			// The placeholder row is inflated fresh on each call and ignores convertView.
			vi = inflater.inflate(R.layout.cc_msg_bcast_list_item, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.type=0;
			viewHolder.sentTo=(TextView) vi.findViewById(R.id.blsentto);
			viewHolder.thread = (TextView) vi.findViewById(R.id.msg_bcast_thr); 
			viewHolder.totalResp = (TextView) vi.findViewById(R.id.total_resp);
			viewHolder.unreadResp = (TextView) vi.findViewById(R.id.unread_resp);
			viewHolder.timestamp = (TextView) vi.findViewById(R.id.timestp);  
			viewHolder.status = (TextView) vi.findViewById(R.id.status);
			viewHolder.image = (ImageView) vi.findViewById(R.id.msg_bcast_img);
			viewHolder.fileNameView = (TextView) vi.findViewById(R.id.msg_bcastfname);
			vi.setTag(viewHolder); 
			viewHolder.thread.setText("There are no messages to display");
			viewHolder.sentTo.setText(null);
			viewHolder.totalResp.setText(null);
			viewHolder.unreadResp.setText(null);
			viewHolder.timestamp.setText(null);
			viewHolder.status.setText(null);
			viewHolder.image.setImageBitmap(null);
		}

		return vi;
	}

	/**
	 * type is 0 for message rows and 1 for the shared ad row.
	 */
	public static class ViewHolder {
		public TextView sentTo;
		public TextView thread;
		public TextView fileNameView;
		public TextView totalResp;
		public TextView unreadResp;
		public TextView timestamp;
		public ImageView image;
		public TextView status;
		public int type;
	}
	 
	 
	@Override 
	public void onClick(View v) {
		
	}
	
	/**
	 * Captures the row position at bind time and resolves the item from messages when tapped.
	 */
	private class ItemClickListener implements View.OnClickListener
	{
		private int position;

		ItemClickListener(int pos)
		{
			this.position = pos;
		}

		@Override
		public void onClick(View v) 
		{
			// The tapped row's holder goes into the shared field, so the polling callbacks update
			// this row's views.
			viewHolder = (ViewHolder) v.getTag();	
			selectedMessage = (MessageItem) messages.get(position);	

			messageDb = DataStore.getInstance(activity);			
			String key = selectedMessage.getKind();

			if (key.equals("ads")) {
				
				// Reads back the ad key saved in priority during getView. An ad at pendingLevel
				// has its run count raised; ad taps then fall through to openItem.
				AdItem ad = messageDb.getAd(selectedMessage.getPriority());
				if(ad.getLevel()==AppSession.pendingLevel) {
					messageDb.incrementAdRunCount(ad.getKey());
				}

			} else {
				
				MessageRecord messageRecord = messageDb.getMessage(key);	
				
				filename = messageRecord.getFileName();

				String uniqueId = messageRecord.getKey();
				// The record's key selects the school whose service URL serves the attachment.
				School record = messageDb.getSchool(uniqueId);
				String	schoolServiceurl = record.getServiceUrl();
				
				
				if (filename != null && !filename.equals("")) {
					boolean isImage = AppSession.isImageFile(filename);

					// Document attachment not yet downloaded
					if( ((messageRecord.getFlags()&0x200)>0) && !isImage && selectedMessage.isDownloaded()==false){

						Toast.makeText(activity,
								"Downloading the file",
								Toast.LENGTH_LONG).show();
						downloadDocument(filename, schoolServiceurl, uniqueId);

						// Poll the download state for up to 30 rounds of 2 seconds
						Thread timer = new Thread(
								new Runnable() {
									public void run() {

										Looper.prepare();
										int seconds = 0;
										while (downloadStatus == 0
												&& seconds < 30) {
											seconds++;
											try {
												LogConfig.debug(Module.MOD_MSG_LIST, "CC_Msg_List_Adap",
														"Waiting for Document to download");
												Thread.sleep(2000);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}

										}
										if (downloadStatus == 1) {
											LogConfig.debug(Module.MOD_MSG_LIST, "CC_Msg_List_Adap",
													"File has been downloaded successfully");

											activity.runOnUiThread(new Runnable() {	

												public void run() {

													try {

														String filePath = AppSession.buildAttachmentPath(false, filename, null);
														File localFile = new File(filePath);
														// Re-checks the file on the UI thread before marking
														// the item downloaded; notifyDataSetChanged then
														// rebinds the rows from disk.
														if(localFile.exists()) {

															int index = filename.indexOf('.');
															if(index!=-1) {
																viewHolder.fileNameView.setText(filename.substring(index+1));
															}
															selectedMessage.markDownloaded();
															Toast.makeText(activity,
																	"File downloaded, long press to open",
																	Toast.LENGTH_SHORT).show();
															notifyDataSetChanged();	
														} 
													} catch (IOException e) {
														LogConfig.debug(Module.MOD_MSG_LIST, "CC_Msg_List_Adap",
																"Downloaded File could not be saved");
													}
												}
											});

										} else {
											LogConfig.debug(Module.MOD_MSG_LIST, "CC_Msg_List_Adap",
													"File has not been downloaded successfully");
										}
									}
								});

						timer.start();					
						// Returning here keeps openItem from running while the fetch is in
						// progress.
						return;	
					} if (isImage && (selectedMessage.getReadState()==0))
					{
										
						// A local image is shown in the row on tap without opening the item.
						bitmap = loadLocalBitmap(filename);
						if(bitmap!=null) {
							selectedMessage.setImage(bitmap);
							selectedMessage.markRead();
							viewHolder.image.setImageBitmap(bitmap);
							viewHolder.image.setVisibility(View.VISIBLE);
							notifyDataSetChanged();	
							return;
						} else {
							Toast.makeText(activity,
									"Downloading the image",
									Toast.LENGTH_SHORT).show();
							downloadPicture(filename, schoolServiceurl, uniqueId);
							
							// Poll the download state for up to 30 rounds of 2 seconds
							Thread timer = new Thread(
									new Runnable() {
										public void run() {

											Looper.prepare();
											int seconds = 0;
											while (downloadStatus == 0
													&& seconds < 30) {
												seconds++;
												try {
													LogConfig.debug(Module.MOD_MSG_BCAST, "CC_Msg_Bcast_List_Adap",
															"Waiting for picture to download");
													Thread.sleep(2000);
												} catch (InterruptedException e) {
													e.printStackTrace();
												}

											}
											if (downloadStatus == 1) {
												LogConfig.debug(Module.MOD_MSG_BCAST, "CC_Msg_Bcast_List_Adap",
														"File has been downloaded successfully");

												// Decodes on the polling thread and passes the
												// result to the UI thread through the shared bitmap
												// field.
												bitmap = loadLocalBitmap(filename);
												if (bitmap==null) {
													LogConfig.error(Module.MOD_MSG_BCAST, "CC_Msg_Bcast_List_Adap",
															"File downloaded but NOT OK");
												} else {
													activity.runOnUiThread(new Runnable() {	

														public void run() {

															selectedMessage.setImage(bitmap);
															selectedMessage.markRead();
															viewHolder.image.setImageBitmap(bitmap);	
															viewHolder.image.setVisibility(View.VISIBLE);
															notifyDataSetChanged();														
														}
													});

												}

											} else {
												LogConfig.debug(Module.MOD_MSG_BCAST, "CC_Msg_Bcast_List_Adap",
														"File has not been downloaded successfully");
											}
										}
									});
							timer.start();	
							return;
						}
					} 
				}

			}

			((CC_Msg_Bcast_List)activity).openItem(position);
		}
	}		


}
