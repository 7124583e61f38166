/*
 * Binds message rows and ad rows to list views, and fetches a message's image or document when its
 * row is clicked. getView reads each row's MessageRecord from the data store to fill a new or
 * recycled row. Every ad position reuses the single ad view built in the constructor. Clicks go
 * through ItemClickListener: a document or image not yet on the device is requested by
 * downloadFile or downloadPicture. Their HTTP callbacks set the shared downloadState field, while
 * a background thread polls that field and posts the result to the UI thread. downloadState and
 * the selected* fields are shared by every row and hold the values of the most recent click.
 */
package com.calnodex.classconnect;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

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

/**
 * Row clicks are handled by a per-row ItemClickListener created in getView, not by this class's
 * own onClick.
 */
public class MessageAdapter extends BaseAdapter implements View.OnClickListener {
	private Activity activity;
	private ArrayList items;
	/**
	 * Static, so each new adapter's constructor replaces it with the inflater of its own activity.
	 */
	private static LayoutInflater inflater = null;
	/**
	 * The one ad row view. Every ad position returns this same View object, so two ads visible at
	 * once share it.
	 */
	View view;
	ListItem currentItem=null;
	ViewHolder adHolder;
	DataStore db;
	/**
	 * getView fetches the AppSession instance again on every message row bind.
	 */
	AppSession utils = AppSession.getInstance();
	private Context appContext;
	private AsyncHttpClient client = null;
	/**
	 * 0 while a download is running, 1 after onSuccess, and 3 after a failure or an early exit.
	 * onFinish turns a value still at 0 into 3. The click threads poll this field to learn the
	 * outcome.
	 */
	int downloadState = 0;
	/**
	 * The selected* fields are written by the latest click and read later by its background thread
	 * and the UI-thread runnables it posts.
	 */
	ViewHolder selectedHolder;
	ListItem selectedItem = null;
	Bitmap selectedBitmap = null;
	String selectedFileName = null;
	/**
	 * School key of the most recently bound message row. getView passes it to getAdForSchool when
	 * it binds an ad row, so which ad appears depends on the order in which rows are bound.
	 */
	String adKey = null;
	/**
	 * getView overwrites this for each message row. Response counts are filled in only when it is
	 * 30 or 20.
	 */
	int schoolType = 30;
	
	
	

	public MessageAdapter(Activity a, ArrayList d, Resources res) {
		activity = a;
		items = d;
		if (client == null) {
			// A field initialiser sets client to null just before this, so the check always passes
			// and each adapter builds its own client.
			client = new AsyncHttpClient(true, 0, 0);
		}
		inflater = (LayoutInflater)activity.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		this.appContext = a.getApplicationContext();
		view = inflater.inflate(R.layout.cc_ad_list_item, null);
		adHolder = new ViewHolder();
		adHolder.image		= (ImageView)view.findViewById(R.id.ad_img);
		adHolder.sentTo		= (TextView)view.findViewById(R.id.ad_spon);
		adHolder.subject	= (TextView)view.findViewById(R.id.ad_title);
		adHolder.totalResponses = (TextView)view.findViewById(R.id.ad_text);
		// viewType 1 marks the ad holder. getView re-inflates a recycled view carrying this type
		// before using it for a message row, so the shared ad view is never overwritten.
		adHolder.viewType = 1;
		// Tagged now, so the shared view also carries its holder when no ad is found for it.
		view.setTag(adHolder);
	}
	
	/**
	 * Caches a row's child views so a recycled row does not repeat findViewById. viewType is 0 for
	 * message rows and 1 for the ad row.
	 */
	public static class ViewHolder {
		public TextView subject;
		public TextView sentTo;
		public TextView status;
		public TextView timestamp;
		public TextView totalResponses;
		public TextView unreadResponses;
		public ImageView image;
		public TextView fileName;
		public int viewType;
	}
    /**
     * With no items it still reports one row, so getView can draw the "no messages" placeholder.
     * For example, 0 items gives 1 and 5 items gives 5.
     */
    public int getCount() {
        if(items.size()<=0)
            return 1;
        return items.size();
    }

    /**
     * Returns the position itself, not the ListItem. Code in this class reads items.get(position)
     * directly.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Resets downloadState to 0, creates an empty target file at the attachment path, then
     * requests baseUrl + key + "/doc/" + filename. For example, base "B/", key "K" and file
     * "a.pdf" give "B/K/doc/a.pdf". The outcome arrives later through the handler callbacks.
     */
    private void downloadFile(String filename, String baseUrl, String key) {
    	
    	downloadState = 0;
		LogConfig.logDebug(LogConfig.Module.MOD_MSG_LIST, "CC_Msg_Indv_List_Adap", "FileDownload: filename is " + filename + " and URL is " + baseUrl);
		  
	         try {
	        	String path = AppSession.buildAttachmentPath(false, filename, null);
	        	File targetFile = new File(path);
	        	// The empty file exists before any bytes arrive. getView therefore requires a
	        	// length above zero before it treats a document as downloaded.
	        	targetFile.createNewFile();
	        	
	        	baseUrl = baseUrl+key+"/doc/"+filename;

	            client.get(baseUrl, new FileAsyncHttpResponseHandler(targetFile) {
	            	@Override
	                public void onStart() {
	            		// setURLEncodingEnabled is a client-wide setting. Turning it off here
	            		// affects every request this client makes from then on.
	            		client.setURLEncodingEnabled(false);
	            	}
	
					@Override
					public void onSuccess(int httpStatus, Header[] arg1, File file) {						
						downloadState = 1;						
					}
	
					@Override
					public void onFailure(int httpStatus, Header[] arg1, Throwable error, File file) {	
						// A 404 shows the string resource through CC_Main's context. Any other
						// status shows a generic message through the activity.
						if (httpStatus == 404) {
							Toast.makeText(CC_Main.appContext, R.string.ccl_file_not_found, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(activity, "Download failed", Toast.LENGTH_SHORT).show();
						}
						LogConfig.logError(LogConfig.Module.MOD_MSG_INDV, "CC_Msg_Indv_List_Adap", "Get Failure: HTTP Status Code " + httpStatus);
						// Removing the failed file lets getView show the download icon again, and
						// it keeps the file-exists check in the click thread from passing.
						file.delete();
					}
	
					@Override
				    public void onRetry(int retryCount) {						
					}
					
					@Override
				    public void onFinish() {
						
						// onFinish runs after either onSuccess or onFailure. Moving a value still
						// at 0 to 3 lets the polling thread stop early instead of waiting out its
						// full count.
						if (downloadState == 0) {
							downloadState = 3;
						}
						
					}	
				});
			} catch (Exception e) {
				
				// downloadState stays 0 on this path, so the click thread keeps polling for its
				// full 30 tries before it gives up.
				LogConfig.logError(LogConfig.Module.MOD_MSG_INDV, "CC_Msg_Indv_List_Adap", "file Download hit exception");
				e.printStackTrace();
			}
    }
    
    //return picture from local sdcard
    public Bitmap getPicture(String filename) {
    	
    	/* Implemented using java.io.File */
    	Bitmap bitmap = null;
		// Resolves filename inside the public Pictures folder and decodes it. Null comes back when
		// the name resolves outside that folder, when the file is missing, or when decoding fails.
		// A file that is empty or will not decode is deleted, so a later click fetches it again.
		try {	
			File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			File mediaFile = new File(directory.getAbsolutePath() + "/" + filename);
			Log.v("CC_Msg_Indv_List_Adap", "getPicture: path, filename" + directory.getAbsolutePath()  + ", " + filename);
			if (!isInsideDirectory(directory, mediaFile)) {
				Log.e("CC_Msg_Indv_List_Adap", "image file name does not resolve inside the pictures folder");
				return bitmap;
			}
			// A missing file is neither a file nor readable, so this test passes exactly when the
			// file does not exist.
			if (!mediaFile.isFile() && !mediaFile.exists() && !mediaFile.canRead()) {
			// pictures not downloaded needs to be downloaded
				Log.e("CC_Msg_Indv_List_Adap", "image file has not yet been downloaded");
				return bitmap;
			}	
							
			// An empty file fails this check and falls through to the delete below. One example is
			// the placeholder that downloadPicture creates before its request completes.
			if (mediaFile.length() > 0) {
				bitmap = BitmapFactory.decodeFile(mediaFile.getAbsolutePath());
				if (bitmap != null) {
					return bitmap;
				}
			}
			mediaFile.delete();
		} catch (Exception e) {
			
			Log.e("CC_Msg_Indv_List_Adap", "imageDownload hit exception");
			e.printStackTrace();
		}		
		return bitmap;  
    }
    
   public void downloadPicture(String filename, String baseUrl, String key) {
    	
        // The click handler calls this only after getPicture returned null. getPicture has already
        // deleted any empty or undecodable copy, so the file is normally absent and the request
        // branch below runs.
        downloadState = 0;
        LogConfig.logDebug(LogConfig.Module.MOD_MSG_INDV, "CC_MsgIndvListAdap", "Picturedownload: filename is " + filename + " and Picturedownload: URL is " + baseUrl);
       
        try {

        	File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        	File mediaFile = new File(directory.getAbsolutePath() + "/"  + filename);

			if (!isInsideDirectory(directory, mediaFile)) {
				Log.e("CC_Msg_Indv_List_Adap", "image file name does not resolve inside the pictures folder");
				// Setting 3 at once makes the click thread's poll loop end on its next check
				// instead of waiting.
				downloadState = 3;
				return;
			}

			if (mediaFile.exists()) {
				BitmapFactory.decodeFile(mediaFile.getAbsolutePath());
			} else {
	        	
	            mediaFile.createNewFile();
	            
	            // For example, base "B/", key "K" and file "p.jpg" give "B/K/full/p.jpg". The full
	            // picture is written straight into the Pictures folder under the same name that
	            // getPicture reads.
	            baseUrl = baseUrl+key+"/full/"+filename;

	            client.get(baseUrl, new FileAsyncHttpResponseHandler(mediaFile) {

					@Override
					public void onSuccess(int httpStatus, Header[] arg1, File file) {
						// The downloaded file goes to AppSession.deleteThumbnail before
						// downloadState reports success.
						utils.deleteThumbnail(file);

						downloadState = 1;	
					}


					@Override
					public void onFailure(int httpStatus, Header[] arg1, Throwable error, File file) {
						if (httpStatus == 404) {
							Toast.makeText(CC_Main.appContext, R.string.ccl_file_not_found, Toast.LENGTH_SHORT).show();
						}
						else {
							Toast.makeText(activity, "Download failed", Toast.LENGTH_SHORT).show();
						}
						Log.e("CC_Msg_Indv_List_Adap", "Get Failure: HTTP Status Code " + httpStatus);
						file.delete();
					}				
					
					
					@Override
					public void onStart() {
						client.setURLEncodingEnabled(false);
					}

					
					@Override
				    public void onFinish() {						
						if (downloadState == 0) {
							downloadState = 3;
						}						
					}
					
			        
			        @Override
			        public void onRetry(int retryCount) {
			        	Log.v("CC_Msg_Indv_List_Adap", "Image Download HTTP GET Retry: " + retryCount);
		            }
			        
				});
	        }
		} catch (Exception e) {			
			Log.e("CC_Msg_Indv_List_Adap", "imageDownload hit exception");
			e.printStackTrace();
		}
		return;    
       
    }


	/**
	 * Draws one of three row kinds. An ad row returns the shared ad view. A message row is built
	 * from its stored MessageRecord. When the list is empty, a freshly inflated placeholder row is
	 * returned.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {


		View vi = convertView;


		if(items.size()>0) {

			currentItem = null;
			currentItem = (ListItem) items.get(position);

			db = DataStore.getInstance(activity);

			// The literal "ads" in the message id marks an ad row.
			if (currentItem.getMessageId().equals("ads")) {
				// If no ad is found, this shared view is returned with its earlier contents and
				// the holder tag set in the constructor.
				vi = view;
				// adKey is set while a message row is bound. Before that it is null, and
				// getAdForSchool takes the first school.
				AdItem ad = this.utils.getAdForSchool(this.adKey);
				if (ad != null) {
					// The run count goes up on every bind of this row while the ad's status equals
					// retryLevel. Scrolling the row out and back in counts again.
					if (ad.getStatus() == AppSession.retryLevel) {
						db.incrementAdRunCount(ad.getId());
					}
					// The ad id is stored in the row's flag so the click handler can fetch the
					// same ad with db.getAd.
					currentItem.setFlag(ad.getId());
					this.adHolder.sentTo.setText(this.appContext.getResources().getText(R.string.ad_spon_text));
					File directory = this.appContext.getFilesDir();
					File imageFile = new File(directory, ad.getImageFile());
					// The ad image is read from the app's private files folder. If it decodes, the
					// text is cleared and the image is shown full width. Otherwise the ad title
					// and text are shown with no image.
					Bitmap ibitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
					if (ibitmap != null) {
						this.adHolder.subject.setText(null);
						this.adHolder.totalResponses.setText(null);
						this.adHolder.image.setImageBitmap(ibitmap);
						this.adHolder.image.setMinimumHeight(AppSession.listSize);
						this.adHolder.image.setScaleType(ImageView.ScaleType.FIT_XY);
						// 0 is View.VISIBLE.
						this.adHolder.image.setVisibility(0);
					}
					else {
						this.adHolder.image.setImageBitmap(null);
						this.adHolder.subject.setText(ad.getTitle());
						this.adHolder.totalResponses.setText(ad.getText());
					}

					vi.setBackgroundColor(this.appContext.getResources().getColor(R.color.app_background));
					vi.setTag(this.adHolder);
					vi.setOnClickListener(new ItemClickListener(position));
				}
			}
			else { /* Start of ELSE - not ADs */

				ViewHolder holder;
				if(convertView==null) {
					vi = inflater.inflate(R.layout.cc_msg_indv_list_item, null);
					holder = new ViewHolder();
					holder.viewType = 0;
					holder.sentTo			= (TextView)vi.findViewById(R.id.blsentto);
					holder.subject			= (TextView)vi.findViewById(R.id.msg_bcast_thr);
					holder.status			= (TextView)vi.findViewById(R.id.status);
					holder.totalResponses	= (TextView)vi.findViewById(R.id.total_resp);
					holder.unreadResponses	= (TextView)vi.findViewById(R.id.unread_resp);
					holder.timestamp		= (TextView)vi.findViewById(R.id.timestp);
					holder.image			= (ImageView)vi.findViewById(R.id.msg_bcast_img);
					holder.fileName			= (TextView)vi.findViewById(R.id.msg_bcastfname);
					vi.setTag( holder );
				}
				else {
					holder = (ViewHolder) convertView.getTag();
				}
				// getViewTypeCount is not matched by a getItemViewType override, so any position
				// can receive the ad view for recycling. A holder with viewType 1 means that view
				// is replaced with a fresh message row.
				if (holder.viewType == 1) {
					vi = inflater.inflate(R.layout.cc_msg_indv_list_item, null);
					holder = new ViewHolder();
					holder.viewType = 0;
					holder.sentTo			= (TextView)vi.findViewById(R.id.blsentto);
					holder.subject			= (TextView)vi.findViewById(R.id.msg_bcast_thr);
					holder.status			= (TextView)vi.findViewById(R.id.status);
					holder.totalResponses	= (TextView)vi.findViewById(R.id.total_resp);
					holder.unreadResponses	= (TextView)vi.findViewById(R.id.unread_resp);
					holder.timestamp		= (TextView)vi.findViewById(R.id.timestp);
					holder.image			= (ImageView)vi.findViewById(R.id.msg_bcast_img);
					holder.fileName			= (TextView)vi.findViewById(R.id.msg_bcastfname);
					vi.setTag( holder );
				}


				// Recycled rows keep the previous row's text, image scaling and bounds, so these
				// are reset before the new values are applied.
				holder.sentTo.setText(null);
				holder.fileName.setText(null);
				holder.image.setScaleType(ImageView.ScaleType.FIT_START);
				holder.image.setAdjustViewBounds(false);
				currentItem = null;
				currentItem = (ListItem) items.get(position);
				db = DataStore.getInstance(activity);
				String msgKey = currentItem.getMessageId();
				MessageRecord mRec = db.getMessage(msgKey);
				// Only the 0x800 bit is kept. The recalled check further down compares the masked
				// value with 2048.
				int recallFlag = mRec.getFlags();
				recallFlag &= 0x800;
				int unreadFlag = mRec.getFlags() & 1;
				int status = mRec.status;
				utils = AppSession.getInstance();
				// The school key of this row becomes adKey, which decides the ad for any ad row
				// bound after it.
				this.adKey = mRec.getKey();
				this.schoolType = utils.getSchoolType(adKey);
				holder.sentTo.setText("To: "+mRec.recipient);
				if (mRec.getOwnFlag() == 1) {
					vi.setBackgroundResource(R.drawable.msglist_row_self_selector);
				}
				else {
					vi.setBackgroundResource(R.drawable.blist_row_selector);
				}
				String fileName = mRec.getFileName();
				if (fileName != null && !fileName.equals("")) {
					holder.subject.setText("");
					boolean isImage = AppSession.isImageFile(fileName);

					//manage document file
					if ((mRec.getFlags() & 0x200) > 0 && !isImage) {
						try {

							String path = AppSession.buildAttachmentPath(isImage, fileName, null);
							File file = new File(path);

							//display only the file extension
							int index = fileName.indexOf(".");
							// indexOf finds the first dot, so "a.b.pdf" shows "b.pdf" and a name
							// with no dot shows nothing.
							if (index != -1)
								holder.fileName.setText(fileName.substring(index + 1));

							// A zero-length file, such as the placeholder downloadFile creates,
							// still counts as not downloaded.
							if (file.exists() && file.length() > 0)
							{
								holder.image.setImageResource(R.drawable.doc_local);
								currentItem.markDownloaded();
							}
							else
							{
								holder.image.setImageResource(R.drawable.doc_dnload);
							}
						} catch (IOException e) {

						}
					}

					if (isImage) {

						// The full picture is tried first, then a thumbnail named "T" plus the
						// file name, so "p.jpg" falls back to "Tp.jpg". Only the full picture
						// marks the item complete, so clicking a row that shows a thumbnail still
						// fetches the full image.
						Bitmap bitmap = getPicture(fileName);

						if (bitmap == null) {
							/* Check if a thumbnail is available */
							bitmap = getPicture("T" + fileName);
							if (bitmap == null) {
								holder.image.setImageResource(R.drawable.dnload_image);
							} else {
								holder.image.setImageBitmap(bitmap);
								holder.image.setVisibility(0);
							}
						} else {
							currentItem.markComplete();
							holder.image.setImageBitmap(bitmap);
							holder.image.setAdjustViewBounds(true);
							holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
							holder.image.setVisibility(0);
						}
					}
				}
				else {
					// Text-only rows are bold when status is above 0 or bit 0x1 of the flags is
					// set.
					if (status > 0 || unreadFlag != 0)
						holder.subject.setTypeface(Typeface.DEFAULT_BOLD);
					else
						holder.subject.setTypeface(Typeface.DEFAULT);

					holder.subject.setText(currentItem.getCaption());
					holder.image.setImageBitmap(null);
				}
				// For other school types these views are left as they were.
				if (this.schoolType == 30 || this.schoolType == 20) {
					holder.totalResponses.setText(currentItem.getTotalResponses());
					holder.unreadResponses.setText(currentItem.getUnreadResponses());
				}

				// When the 0x10 bit is set, "Pending" replaces the timestamp.
				int pendingFlag = mRec.getFlags();   /* Check whether message is still pending */
				pendingFlag &= 0x10;
				if (pendingFlag > 0) {
					holder.timestamp.setText("Pending");
				}
				else {
					holder.timestamp.setText(currentItem.getTimestamp());
				}
				/* Check whether message was recalled */
				if (recallFlag == 2048) {
					// recallFlag was masked with 0x800, so it equals 2048 exactly when that bit is
					// set.
					holder.status.setText("Recalled message");
					holder.status.setTextColor(Color.RED);
				}
				else {
					holder.status.setText("Private message");
					holder.status.setTextColor(AppSession.defaultColor);
				}
				// A new listener is created on every bind so it carries this row's current
				// position.
				vi.setOnClickListener(new ItemClickListener(position));
				vi.setLongClickable(true);

			}

		}
		/* No Items Available */
		else {
			// The placeholder is inflated fresh on every call and clears every field except the
			// subject.
			vi = inflater.inflate(R.layout.cc_msg_indv_list_item, null);
			ViewHolder holder = new ViewHolder();
			holder.viewType = 0;
			holder.sentTo			= (TextView)vi.findViewById(R.id.blsentto);
			holder.subject			= (TextView)vi.findViewById(R.id.msg_bcast_thr);
			holder.status			= (TextView)vi.findViewById(R.id.status);
			holder.totalResponses	= (TextView)vi.findViewById(R.id.total_resp);
			holder.unreadResponses	= (TextView)vi.findViewById(R.id.unread_resp);
			holder.timestamp		= (TextView)vi.findViewById(R.id.timestp);
			holder.image			= (ImageView)vi.findViewById(R.id.msg_bcast_img);
			holder.fileName			= (TextView)vi.findViewById(R.id.msg_bcastfname);
			vi.setTag( holder );
			holder.subject.setText("There are no messages to display");
			holder.sentTo.setText(null);
			holder.totalResponses.setText(null);
			holder.unreadResponses.setText(null);
			holder.timestamp.setText(null);
			holder.status.setText(null);
			holder.image.setImageBitmap(null);  
		}
		return vi;
	}
	public int getViewTypeCount() {
		// Reports two types, but with no getItemViewType override BaseAdapter gives every position
		// type 0. This is why getView checks the holder's viewType itself.
		return 2;
	}
	/**
	 * Compares canonical paths, which removes ".." parts and follows links. The separator is
	 * appended before the prefix test, so a folder "Pictures2" is not counted as inside
	 * "Pictures", and "../x.jpg" resolves outside and returns false. The folder path alone also
	 * fails, because it lacks the trailing separator.
	 */
	private static boolean isInsideDirectory(File directory, File file) throws IOException {
		String base = directory.getCanonicalPath();
		String target = file.getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
	/**
	 * Holds the position captured at bind time. Clicks that neither start a download nor load a
	 * local image end by calling the activity's onItemClick, which requires the activity to be a
	 * CC_Msg_Indv_List or the cast throws.
	 */
	private class ItemClickListener implements View.OnClickListener {
		private int position;
		ItemClickListener(int pos) {
			position = pos;
		}
		public void onClick(View v) {
			String msgKey;
			MessageRecord mRec;
			ViewHolder head;
			// For an ad row this is the shared adHolder that getView set as the tag.
			head = (ViewHolder) v.getTag();
			selectedHolder = head;
			selectedItem = (ListItem) items.get(position);
			db = DataStore.getInstance(activity);
			msgKey = selectedItem.getMessageId();
			int flag = 0;
			if (msgKey.equals("ads")) {  // Check if it is an Ad
				// The ad is looked up by the id that getView stored in the row's flag. Here the
				// run count goes up only when the ad's status equals pendingLevel, not the
				// retryLevel that getView tests.
				AdItem ad = db.getAd(selectedItem.getFlag());
				if (ad.getStatus() == AppSession.pendingLevel) {
					db.incrementAdRunCount(ad.getId());
				}
			}
			else {
				mRec = db.getMessage(msgKey);
				selectedFileName = mRec.getFileName();
				String schoolId = mRec.getKey();
				School schoolRec = db.getSchool(schoolId);
				String baseUrl = schoolRec.getBaseUrl();
				if (selectedFileName != null && !selectedFileName.equals("")) {

					boolean isImage = AppSession.isImageFile(selectedFileName);
					flag = mRec.getFlags();

					// A document attachment not yet marked on the device starts a download, and a
					// worker thread then waits for its result.
					if ((flag & 0x200) > 0 && !isImage && !selectedItem.isDownloaded()) {
						Toast.makeText(activity, "Downloading the file", Toast.LENGTH_LONG).show();
						downloadFile(selectedFileName, baseUrl, schoolId);

						Thread thread = new Thread(
								new Runnable() {
									@Override
									public void run() {   //This block of code runs on background thread
										Looper.prepare();  
										int count = 0;
										// Checks every 2 seconds for up to 30 tries, about 60
										// seconds, and stops early once a callback sets
										// downloadState to 1 or 3.
										while (downloadState == 0 && count < 30) {     /* Wait till downloaded */
											count++;
											try {
												LogConfig.logDebug(LogConfig.Module.MOD_MSG_INDV, "CC_Msg_Indv_List_Adap", "Waiting for Document to download");
												Thread.sleep(2000);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
										if (downloadState == 1) {									/* Download Successful */
											LogConfig.logDebug(LogConfig.Module.MOD_MSG_INDV, "CC_Msg_Indv_List_Adap", "File has been downloaded successfully");
											// View and toast updates are posted to the UI thread,
											// because this code runs on the worker thread.
											activity.runOnUiThread(new Runnable() {
												public void run() {  //This block of code runs on UI thread
													try {
														String path = AppSession.buildAttachmentPath(false, selectedFileName, null);
														File file=new File(path);
														// The file is checked again before the row is
														// marked, since only downloadState was seen by the
														// polling loop.
														if (file.exists()) {
															//display only the file extension
															int index= selectedFileName.indexOf(".");
															if (index != -1)
																selectedHolder.fileName.setText(selectedFileName.substring(index + 1));
															selectedItem.markDownloaded();
															Toast.makeText(activity, "File downloaded, long press to open", Toast.LENGTH_SHORT).show();
															// Rebinding lets getView find the saved file and
															// switch the row to the local document icon.
															notifyDataSetChanged();
														}
													} catch (IOException e) {

														LogConfig.logDebug(LogConfig.Module.MOD_MSG_INDV, "CC_Msg_Indv_List_Adap", "Downloaded File could not be saved");

													}
												}
											});
										}
										else {
											LogConfig.logDebug(LogConfig.Module.MOD_MSG_INDV, "CC_Msg_Indv_List_Adap", "File has not been downloaded successfully");
										}
									}
								});
						thread.start();                 //this starts a background thread
						// Returning here means a click that starts a download never reaches the
						// activity's onItemClick.
						return;
					}
					else if (isImage && selectedItem.getDownloadState() == 0) {
						// Runs only for an image row whose item is not yet complete. A picture
						// already in the Pictures folder is shown at once without a request.
						selectedBitmap = getPicture(selectedFileName);
						// if image is there load and set it on UI
						if (selectedBitmap != null) {
							selectedItem.setImage(selectedBitmap);
							selectedItem.markComplete();
							selectedHolder.image.setImageBitmap(selectedBitmap);
							selectedHolder.image.setVisibility(0);

							// Notify the adapter that the data has changed so it
							// can
							// update the views
							notifyDataSetChanged();
							return; }
						else {
							Log.v("CCLog", "In CC_Msg_Indv_List_Adap: File will be downloaded");
							Toast.makeText(activity, "Downloading the image", Toast.LENGTH_SHORT).show();
							downloadPicture(selectedFileName, baseUrl, schoolId);
							Thread thread = new Thread(
									new Runnable() {
										@Override
										public void run() {   //This block of code runs on background thread
											Looper.prepare();  
											int count = 0;
											while (downloadState == 0 && count < 30) {     /* Wait till downloaded */
												count++;
												try {
													LogConfig.logDebug(LogConfig.Module.MOD_MSG_INDV, "CC_Msg_Indv_List_Adap", "Waiting for picture to download");
													Thread.sleep(2000);
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
											}
											if (downloadState == 1) {									/* Download Successful */
												LogConfig.logDebug(LogConfig.Module.MOD_MSG_INDV, "CC_Msg_Indv_List_Adap", "File has been downloaded successfully");
												// The file is decoded on the worker thread, and only
												// the view update is posted to the UI thread.
												selectedBitmap = getPicture(selectedFileName);
												if (selectedBitmap == null) {
							                    	    /* Error situation */
													LogConfig.logError(LogConfig.Module.MOD_MSG_INDV, "CC_Msg_Indv_List_Adap", "File downloaded but NOT OK");
												}
												else {
													activity.runOnUiThread(new Runnable() {
														public void run() {  //This block of code runs on UI thread
															selectedItem.setImage(selectedBitmap);
															selectedItem.markComplete();
															selectedHolder.image.setImageBitmap(selectedBitmap);
															selectedHolder.image.setVisibility(0);

							                            	  // Notify the adapter that the data has changed so it
							                                  // can
							                                  // update the views
															notifyDataSetChanged();
														}
													});
												}
											}
											else {
												LogConfig.logDebug(LogConfig.Module.MOD_MSG_INDV, "CC_Msg_Indv_List_Adap", "File has not been downloaded successfully");
											}
										}
									}
									);
							thread.start();                 //this starts a background thread
							return;
						}
					}
				}
			}
			// Notify the Activity of item click
			((CC_Msg_Indv_List)activity).onItemClick(position);
		}
	}
	@Override
	public void onClick(View v) {
		
	}
}
