/*
 * Fills a list view with message rows and ad rows from a list of ClassDetails, looking up each
 * message's MessageRecord in DataStore to pick its sender label, background, status text, counts,
 * timestamp and attachment icon or picture. Attachments that are not yet stored locally get a
 * click listener that starts an async GET with AsyncHttpClient into a local file. A background
 * thread then polls the shared downloadStatus field every 2 seconds until it leaves 0, and posts
 * the row update to the UI thread. One ad view built in the constructor is returned for every
 * "ads" row. Row clicks go through RowClickListener, which clears unread state and passes the
 * position to the activity. Fields such as fileName, scheduleKey, pendingItem, currentHolder and
 * downloadStatus are shared by getView, the click handlers and the polling threads, so they hold
 * the state of the most recent download.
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

public class MessageListAdapter extends BaseAdapter implements OnClickListener {

	private Activity activity;
	/**
	 * Raw list of ClassDetails. An entry whose name is "ads" stands for an ad row; any other name
	 * is the message key passed to DataStore.getMessage.
	 */
	private ArrayList  items;
	/**
	 * Static, so every instance of this adapter shares the inflater assigned by the most recent
	 * constructor.
	 */
	private static LayoutInflater inflater = null;
	/**
	 * Single ad row view and its holder, built once in the constructor and returned for every ad
	 * position, so all ad rows show the same view.
	 */
	View adView;
	ViewHolder adHolder;
	/**
	 * Holder of the message row most recently bound in getView. Download callbacks update whatever
	 * row this points to when they finish.
	 */
	ViewHolder currentHolder;
	/**
	 * Holder of the row last clicked, used to drop the bold thread text after a read.
	 */
	ViewHolder selectedHolder;
	ClassDetails item = null;
	AppSession appUtils;
	private android.content.Context appContext;
	private AsyncHttpClient httpClient = null;
	ProgressDialog progressDialog;
	/**
	 * 0 while a download is running, 1 after success, 3 after failure or an invalid name. Written
	 * by the response handlers and read by the polling threads.
	 */
	int downloadStatus = 0;
	DataStore store;
	ClassDetails clickedItem = null;
	String fileName = null;
	/**
	 * Key taken from the first message bound in getView; it selects the ad shown and the listMode
	 * value, and is not changed afterwards.
	 */
	String contextKey = null;
	/**
	 * Stays 30 until the first message is bound and appUtils.getSchoolType sets it. The value 10
	 * hides response counts and un-bolds a row when it is clicked.
	 */
	int listMode = 30;
	/**
	 * Item whose attachment download was started last, set by an image click and read again by the
	 * polling thread and its UI runnable.
	 */
	ClassDetails pendingItem = null;
	String scheduleKey = null;
	String serverHost = null;
	School fileServer;
	/**
	 * Picture decoded by the picture polling thread, kept in a field so the UI runnable it posts
	 * can read it.
	 */
	Bitmap pictureBitmap = null;

	/************* Constructor *****************/
	public MessageListAdapter(Activity listView, ArrayList items, Resources res) {

		/********** Take passed values **********/
		activity = listView;
		this.items = items;

		// Made once and reused: the click handlers show it and the polling threads dismiss it.
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage("Downloading the file...");

		appUtils = AppSession.getInstance();
		// Points the utilities to the current activity
		appUtils.initData(activity);

		// The field starts null, so each adapter builds its own client here; both download methods
		// share it.
		if (httpClient == null) {
			httpClient = new AsyncHttpClient(true, 0, 0);
		}

		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		appContext = activity.getApplicationContext();
		// Inflated with no parent, because this one view is reused for every ad position rather
		// than being recycled per row.
		adView = inflater.inflate(R.layout.cc_ad_list_item, null);
		adHolder = new ViewHolder();
		adHolder.image = (ImageView) adView.findViewById(R.id.ad_img);
		adHolder.sender = (TextView) adView.findViewById(R.id.ad_spon);
		adHolder.thread = (TextView) adView.findViewById(R.id.ad_title);
		adHolder.totalResponses = (TextView) adView.findViewById(R.id.ad_text);
		// viewType 1 tells getView that a recycled view belongs to the ad row and must not be
		// rebound as a message row.
		adHolder.viewType = 1;
		// Tagged now, so the shared view also carries its holder when no ad is found for it.
		adView.setTag(adHolder);
	}

	/*
	 * Attempt to load a picture that was previously downloaded (and stored
	 * locally).
	 */
	public Bitmap loadPicture(String fn) {
		// Returns null when the name resolves outside the Pictures directory, the file is missing,
		// empty or cannot be decoded, or any exception occurs.
		Bitmap bitmap = null;

		try {
			File path = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			// The name is joined to the directory path as plain text, so a name containing ".."
			// could point elsewhere; the check below catches that. Example: "a.jpg" becomes
			// ".../Pictures/a.jpg".
			File imageFile = new File(path.getAbsolutePath() + "/" + fn);

			LogConfig.v(LogConfig.Module.MOD_TCH_MSG_LIST, "CC_Tch_Msg_List_Adap",
					"getPicture: path, filename" + path.getAbsolutePath()
							+ ", " + fn);

			if (!isInsideFolder(path, imageFile)) {
				LogConfig.w(LogConfig.Module.MOD_TCH_MSG_LIST, "CC_Tch_Msg_List_Adap",
						"invalid picture file name: " + fn);
				return null;
			}

			// If the file is there, try to decode it; delete it when it is
			// empty or can't be decoded.
			if (imageFile.isFile() || imageFile.exists()
					|| imageFile.canRead()) {
				// A zero-length file can exist because downloadPicture creates the file empty
				// before its data arrives.
				if (imageFile.length() > 0) {
					bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
					if (bitmap != null) {
						return bitmap;
					}
				}
				// Removing an empty or undecodable file means downloadPicture no longer sees it as
				// existing, so it fetches the file again next time.
				imageFile.delete();
			} else {
				LogConfig.w(LogConfig.Module.MOD_TCH_MSG_LIST, "CC_Tch_Msg_List_Adap",
						"image file has not yet been downloaded");
			}
		} catch (Exception e) {
			LogConfig.e(LogConfig.Module.MOD_TCH_MSG_LIST, "CC_Tch_Msg_List_Adap",
					"imageDownload hit exception");
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
	 * test. The separator appended to the base rejects a sibling such as ".../Pictures2/x" and the
	 * base folder itself. Example: base /sdcard/Pictures and file /sdcard/Pictures/../x.jpg
	 * resolve to /sdcard/Pictures and /sdcard/x.jpg, so it returns false. getCanonicalPath can
	 * throw IOException, which both callers catch.
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(basePath + File.separator);
	}

	/**
	 * Returns as soon as the request is queued; the only result is downloadStatus, which the
	 * response handler sets later. The caller must poll it.
	 */
	public void downloadFile(final String fileName, String fileServer,
			String sch) {

		// Reset before the request so a poller started right after this call waits instead of
		// reading the previous download's result.
		downloadStatus = 0;
		LogConfig.v(LogConfig.Module.MOD_MSG_LIST, "CC_Msg_List_Adap", "FileDownload: filename is "
				+ fileName + " and URL is " + fileServer);

		try {
			// Create file or use existing
			String filepath = AppSession.buildAttachmentPath(false, fileName, null);
			File filePtr = new File(filepath);
			// The file is created empty up front and passed to FileAsyncHttpResponseHandler as the
			// target the response body is written into.
			if (!filePtr.exists()) {
				filePtr.createNewFile();
			}

			// Construct URL and GET
			String doc = "/doc/" + fileName;
			// The URL is the server, then the key, then "/doc/" and the name. Example: server S,
			// key K and "a.pdf" give S + K + "/doc/a.pdf"; the whole string is then passed through
			// URLEncoder.encode.
			String urlOfDoc = fileServer + sch + doc;
			String encodedUrlOfDoc = URLEncoder.encode(urlOfDoc,"UTF-8");
			Log.v("CC_Msg_List_Adapter", "final doc URL " + encodedUrlOfDoc);
			httpClient.get(encodedUrlOfDoc, new FileAsyncHttpResponseHandler(filePtr) {

				@Override
				public void onSuccess(int code, Header[] headers, java.io.File response) {
					// Setting 1 before onFinish runs keeps onFinish from turning the result into
					// 3.
					downloadStatus = 1;
				}

				@Override
				public void onFailure(int code, Header[] headers, Throwable ignored,
						java.io.File response) {
					// A 404 shows the not-found string resource through CC_Main.appContext; every
					// other failure code shows a generic toast on the activity.
					if (code == 404) {
						Toast.makeText(CC_Main.appContext,
								R.string.ccl_file_not_found, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(activity, "Download failed",
								Toast.LENGTH_SHORT).show();
					}
					LogConfig.e(LogConfig.Module.MOD_MSG_LIST, "CC_Msg_List_Adap",
							"Get Failure: HTTP Status Code " + code);
					// Deleting the partial file keeps getView's exists-and-non-empty test from
					// treating it as downloaded.
					response.delete();
				}

				@Override
				public void onFinish() {
					// Status 3 unless a result has already been set
					if ( downloadStatus == 0 ) {
						downloadStatus = 3;
					}
				}

				@Override
				public void onStart() {
				}

                @Override
                public void onRetry(int arg0) {
                }

			});

		} catch (Exception e) {
			LogConfig.e(LogConfig.Module.MOD_MSG_LIST, "CC_Msg_List_Adap",
					"file Download hit exception");
			e.printStackTrace();
		} finally {
			// Nothing to do
		}
		return;
	}

	/**
	 * Works like downloadFile, but stores the file in the public Pictures directory and uses the
	 * "/full/" path. When the file already exists locally it decodes that file and sends no
	 * request.
	 */
	public void downloadPicture(final String fileName, String fileServer,
			String sch) {

		downloadStatus = 0;
		LogConfig.v(LogConfig.Module.MOD_TCH_MSG_LIST, "CC_Tch_Msg_List_Adap",
				"Picturedownload: filename is " + fileName
						+ " and Picturedownload: URL is " + fileServer);

		try {

			// Open /create local file
			File path = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			File file = new File(path.getAbsolutePath() + "/" + fileName);
			Bitmap bitmap;

			if (!isInsideFolder(path, file)) {
				LogConfig.e(LogConfig.Module.MOD_TCH_MSG_LIST, "CC_Tch_Msg_List_Adap",
						"invalid picture file name: " + fileName);
				// 3 lets a polling thread stop at its next check instead of waiting the full
				// minute.
				downloadStatus = 3;
				return;
			}

			// If local file exists, attempt to decode.
			if (file.exists()) {
				// Any existing file counts as present here, including an empty one. loadPicture
				// deletes such files, so a later call falls into the download branch.
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

			} else {
				// Else, file didn't exist, create it.
				file.createNewFile();

				// Construct URL and GET
				String doc = "/full/" + fileName;
				String urlOfDoc = fileServer + sch + doc;
				String encodedUrlOfDoc = URLEncoder.encode(urlOfDoc,"UTF-8");
				Log.v("CC_Msg_List_Adapter", "final image URL " + encodedUrlOfDoc);

				httpClient.get(encodedUrlOfDoc, new FileAsyncHttpResponseHandler(file) {

					@Override
					public void onSuccess(int code, Header[] headers,
							java.io.File response) {
						// Runs before the status becomes 1, so a poller that sees success knows
						// the thumbnail step has already happened.
						appUtils.deleteThumbnail(response);
						downloadStatus = 1;
					}

					@Override
					public void onFailure(int code, Header[] headers,
							Throwable ignored, java.io.File response) {
						if (code == 404) {
							Toast.makeText(CC_Main.appContext,
									R.string.ccl_file_not_found,
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(activity, "Download failed",
									Toast.LENGTH_SHORT).show();
						}
						LogConfig.e(LogConfig.Module.MOD_TCH_MSG_LIST, "CC_Tch_Msg_List_Adap",
								"Get Failure: HTTP Status Code " + code);
						response.delete();
					}

					@Override
					public void onFinish() {
						// Status 3 unless a result has already been set
						if ( downloadStatus == 0 ) {
							downloadStatus = 3;
						}
					}

					@Override
					public void onStart() {
					}

                    @Override
                    public void onRetry(int arg0) {
                    }

				});
			}

		} catch (Exception e) {
			LogConfig.e(LogConfig.Module.MOD_TCH_MSG_LIST, "CC_Tch_Msg_List_Adap",
					"imageDownload hit exception");
			e.printStackTrace();
		} finally {
			// Nothing to do
		}
		return;
	}

	@Override
	public int getCount() {
		// Returns 1 for an empty list so getView is still called once and can draw the "no
		// messages" placeholder. Example: 0 items gives 1 row; 5 items give 5.
		if (items.size() <= 0) {
			return 1;
		} else {
			return items.size();
		}
	}

	@Override
	public Object getItem(int position) {
		// Returns the position boxed as an Integer, not the ClassDetails; code that needs the
		// object reads items directly.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types, matching ViewHolder.viewType 0 for message rows and 1 for the ad row.
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;

		// Three cases follow: an ad row, a message row, and the placeholder row for an empty list.
		if (items.size() > 0) {

			item = null;
			item = (ClassDetails) items.get(position);

			store = DataStore.getInstance(activity);
			String msgID = item.getName();

			// Ad view item
			if (msgID.equals("ads")) {
				// If getAdForSchool finds no ad, the shared view is returned unchanged and still
				// shows whatever ad it was last filled with.
				vi = adView;
				
				// contextKey is null until the first message row has been bound, so an ad row
				// bound before any message looks up with null.
				AdItem  currentAd = appUtils.getAdForSchool(contextKey);
				if (currentAd != null) {
					if ( currentAd.getLevel() == AppSession.retryLevel) {
						// Ad run counts are incremented on display only at AppSession.retryLevel, and
						// on click only at AppSession.pendingLevel.
						store.incrementAdRunCount(currentAd.getId());
					}
				
					// The ad id is stored in the item's index so RowClickListener can fetch the
					// same ad with store.getAd.
					item.setIndex( currentAd.getId() );
					adHolder.sender.setText(appContext.getResources().getText(R.string.ad_spon_text));
					File path = appContext.getFilesDir();  // This is private data
					String logoName = currentAd.getLogoName();
					// The logo is read by name from the app's private files directory; a missing
					// or unreadable file makes decodeFile return null.
					String nfl = (new File(path, logoName).getAbsolutePath());
	                Bitmap adlogo = BitmapFactory.decodeFile(nfl);
		            // With a logo, the row shows only the image; without one, it shows the ad's
		            // title and text instead.
		            if (adlogo != null) {
			            adHolder.thread.setText(null);
			            adHolder.totalResponses.setText(null);
			            adHolder.image.setImageBitmap(adlogo);
			            adHolder.image.setMinimumHeight(AppSession.listSize);
			            adHolder.image.setScaleType(ScaleType.FIT_XY);	
			            adHolder.image.setVisibility(View.VISIBLE);
		            } else {
		            	adHolder.image.setImageBitmap(null);
		            	adHolder.thread.setText(currentAd.getTitle());
		            	adHolder.totalResponses.setText(currentAd.getText());
		            }

					vi.setBackgroundColor(appContext.getResources().getColor(R.color.app_background));
					vi.setTag(adHolder);
					vi.setOnClickListener(new RowClickListener(position));
				}
												
			// Non-ad view item
			} else {
				// If not ad List view item, reuse or create a List item.
				// Test if this is the first time created or previously used for
				// non-ad list item. In the latter case, re-use.
				if (convertView == null) {
					// No recycled view, so a message row is inflated and its holder is kept in the
					// tag for later reuse.
					vi = inflater.inflate(R.layout.cc_tch_msg_list_item, null);

					currentHolder = new ViewHolder();
					currentHolder.viewType = 0;
					currentHolder.sender = (TextView) vi.findViewById(R.id.sentfrom);
					currentHolder.thread = (TextView) vi.findViewById(R.id.msg_thr);
					currentHolder.status = (TextView) vi.findViewById(R.id.status);
					currentHolder.totalResponses = (TextView) vi.findViewById(R.id.total_resp);
					currentHolder.unreadResponses = (TextView) vi.findViewById(R.id.unread_resp);
					currentHolder.timestamp = (TextView) vi.findViewById(R.id.timestp);
					currentHolder.image = (ImageView) vi.findViewById(R.id.msg_img);
					currentHolder.fileName = (TextView) vi.findViewById(R.id.msg_tchfname);

					vi.setTag(currentHolder);
				} else {
					// A recycled view can be the shared ad view, whose tag is the ad holder; the
					// check below detects that case.
					currentHolder = (ViewHolder) convertView.getTag();
				}

				// If cached view is an ad item, make a new List item.
				if (currentHolder.viewType == 1) {
					// The ad view is shared by all ad positions, so rebinding it as a message
					// would also change every ad row; a fresh message row is built instead.
					vi = inflater.inflate(R.layout.cc_tch_msg_list_item, null);

					currentHolder = new ViewHolder();
					currentHolder.viewType = 0;
					currentHolder.sender = (TextView) vi.findViewById(R.id.sentfrom);
					currentHolder.thread = (TextView) vi.findViewById(R.id.msg_thr);
					currentHolder.status = (TextView) vi.findViewById(R.id.status);
					currentHolder.totalResponses = (TextView) vi.findViewById(R.id.total_resp);
					currentHolder.unreadResponses = (TextView) vi.findViewById(R.id.unread_resp);
					currentHolder.timestamp = (TextView) vi.findViewById(R.id.timestp);
					currentHolder.image = (ImageView) vi.findViewById(R.id.msg_img);
					currentHolder.fileName = (TextView) vi.findViewById(R.id.msg_tchfname);

					vi.setTag(currentHolder);
				} 
				
				// Reset fields from previous re-use, if any
				currentHolder.thread.setText(null);
				currentHolder.fileName.setText(null);
				currentHolder.image.setScaleType(ScaleType.FIT_START);
				currentHolder.image.setAdjustViewBounds(false);
				// A recycled row's image may still hold another message's click listener and tag.
				currentHolder.image.setOnClickListener(null);
				currentHolder.image.setClickable(false);
				currentHolder.image.setTag(null);

				/******* Take Model Object from ArrayList at Row Position *******/
				item = null;
				item = (ClassDetails) items.get(position);

				store = DataStore.getInstance(activity);

				String msg = item.getName();
				currentHolder.item = item;

				// The item's name is the message key. contextKey and listMode are fixed from the
				// first message bound and are not updated for later rows.
				MessageRecord message = store.getMessage(msg);
				if (contextKey == null) {
					contextKey = message.getKey();
					listMode = appUtils.getSchoolType(contextKey );
				}

				int flags = message.getFlags();
				// 0x800 equals 2048, so recalled is 2048 when that bit is set and 0 otherwise,
				// which is what the comparisons below test.
				int recalled = flags & 0x800; 
				// Bit 0 of the flags marks the message unread; together with status it decides the
				// bold font used for text messages.
				int unreadFlag = flags & 1;

				String recipientGroup = message.getRecipientUid();
				// A non-blank recipient uid selects the broadcast or private style by getOwnFlag.
				// Values other than 0 and 1 leave the background and status text as they were.
				if ((recipientGroup != null)	&& (!recipientGroup.trim().isEmpty())) {
					currentHolder.sender.setText("From: " + message.preview);
					int broadcastMessage = message.getOwnFlag();
					// If its a broadcast message
					if (broadcastMessage == 0) {
						vi.setBackgroundResource(R.drawable.msglist_row_bcast_selector);
						if (recalled != 2048) {
							currentHolder.status.setText("Broadcast message");
						} else {
							currentHolder.status.setText("Recalled message");
						}
					} else if (broadcastMessage == 1) {
						vi.setBackgroundResource(R.drawable.msglist_row_indv_selector);
						if (recalled != 2048) {
							currentHolder.status.setText("Private message");
						} else {
							currentHolder.status.setText("Recalled message");;
						}
					}

				} else {

					// Flag 0x100 replaces the sender line with "Anonymous discussion"; otherwise
					// the preview text is shown as the sender.
					if ((message.getFlags() & 0x100) > 0) {
						currentHolder.sender.setText("Anonymous discussion");
					} else {
						currentHolder.sender.setText("From: " + message.preview);
					}

					// set row color; teacher (logged in user) gets a different
					// color.
					// We change this on the fly since a listView is modelled to
					// recycle cells / rows as they are hidden from the list

					String senderKey = message.category;
					// The row is styled as the user's own when the message's category equals the
					// logged-in user key from AppSession.
					boolean isSelf = false;
					if (senderKey.equals(appUtils.getUserKey())) {

						isSelf = true;
					}
					vi.setBackgroundResource(isSelf ? R.drawable.msglist_row_self_selector
							: R.drawable.msglist_row_other_selector);

					if (recalled == 2048) {
						currentHolder.status.setText("Recalled message");
						currentHolder.status.setTextColor(Color.RED);
					} else {
						currentHolder.status.setText("Group discussion");
						currentHolder.status.setTextColor(AppSession.defaultColor);
					}
				}

				int status = message.status;

				String fn = message.getFileName();
				
				// Case 1: message has an attachment; we don't know yet whether it is an image, 
				// doc or movie etc.
				if ((fn != null) && (!fn.equals(""))) {
                    currentHolder.thread.setText("");
					boolean isImage = AppSession.isImageFile(fn);
					// Case 1a: IF it is a doc or movie, show a prompt / different icon
					if (((message.getFlags() & 0x200) > 0)
							&& (!isImage)) {
						String loc = null;
						try {
							loc = AppSession.buildAttachmentPath(isImage, fn, null);
							File docFile = new File(loc);

							// The extension is taken after the first dot. Example: "report.v2.pdf"
							// shows "v2.pdf"; a name with no dot leaves the field empty.
							int trim = fn.indexOf(".");
							if (trim != -1) {
								String extension = fn.substring(trim + 1);
								currentHolder.fileName.setText(extension);
							}

							// A document counts as downloaded only if its file exists and is
							// non-empty; markDone then keeps the download listener below from
							// being added.
							if (docFile.exists() && docFile.length() > 0) {
								currentHolder.image.setImageResource(R.drawable.doc_local);
								item.markDone();
							} else {
								currentHolder.image.setImageResource(R.drawable.doc_dnload);
							}
						} catch (IOException e) {
							// Leave the icon unchanged
						}
						// The file is not there yet; add a click listener to download it
						// when the user clicks the item.
						if (!item.isDone()) {
							Log.v("CC_Tch_Msg_List_Adapter", "Getview: Adding doc " +
									"listener since file not downloaded. Filename: "+ fn);

							// The item travels in the image's tag, so the listener reads the row's
							// item at click time and not a captured variable.
							currentHolder.image.setTag(item);
							currentHolder.image.setLongClickable(true);
							View.OnClickListener clicker = new OnClickListener() {

								@Override
								public void onClick(View v) {

									// Stored in a shared field because the polling thread and its
									// UI runnable read it after this handler returns.
									pendingItem = (ClassDetails) v.getTag();

									// Download the file only if it hasn't been downloaded yet;
									// otherwise open the item.
									if (!pendingItem.isDone()) {

										String msgID = pendingItem.getName();

										MessageRecord message = store.getMessage(msgID);
										fileName = message.getFileName();
										scheduleKey = message.getKey();

										fileServer = store.getSchool(scheduleKey);
										serverHost = fileServer.getServerAddress();
										boolean isImage = AppSession.isImageFile(fileName);

										int msgFlags = message.getFlags();

											if (((msgFlags & 0x200) > 0)
													&& (!isImage) && (!pendingItem.isDone())) {
												progressDialog.show();
												LogConfig.v(LogConfig.Module.MOD_TCH_MSG_LIST, "CC_Tch_Msg_List_Adap", "fn: "
														+ fileName + "  ,fsrvr: "
														+ serverHost + "  ,sch: " + scheduleKey);
												downloadFile(fileName, serverHost, scheduleKey);

												// The poller sleeps 2000 ms up to 30 times, so it
												// waits at most about 60 seconds and stops as soon
												// as downloadStatus leaves 0.
												Thread checkDownload = new Thread(
														new Runnable() {

															@Override
															public void run() {
																Looper.prepare();
																// wait for upto a min
																int backoff = 0;
																while ((downloadStatus == 0)
																		&& (backoff < 30)) {
																	try {
																		backoff++;
																		LogConfig.v(LogConfig.Module.MOD_TCH_MSG_LIST, "CC_Tch_Msg_List_Adap",
																				"Waiting for Document to download");
																		Thread.sleep(2000);
																	} catch (InterruptedException e) {
																		e.printStackTrace();
																	}
																}

																// The status is read once into ds, so the branch
																// below cannot see a later change to the shared
																// field.
																final int ds = downloadStatus;
																progressDialog.dismiss();

																// If we were successful in downloading the document
																if (ds == 1) {
																	LogConfig.v(LogConfig.Module.MOD_TCH_MSG_LIST, "CC_Tch_Msg_List_Adap",
																			"File has been downloaded successfully");
																	// Views and the adapter may only be changed on the
																	// UI thread, so the row update is posted there from
																	// this background thread.
																	activity.runOnUiThread(new Runnable() {
																		@Override
																		public void run() {
																			try {

																				String pn = AppSession.buildAttachmentPath(
																						false, fileName, null);
																				File downloadedfile = new File(pn);
																				if (downloadedfile.exists()) {

																					int endIndex = fileName.indexOf(".");
																					if (endIndex != -1) {
																						String extension = fileName
																								.substring(endIndex + 1);
																						// Updates the row currentHolder points to at the
																						// moment this runs, which is the holder most
																						// recently bound by getView.
																						currentHolder.fileName
																								.setText(extension);
																					}

																					pendingItem
																							.markDone();

																					String msgID = pendingItem
																							.getName();
																					MessageRecord emessage = store
																							.getMessage(msgID);
																					// The unread bit is cleared and the group's unread
																					// count is lowered by one but not below zero.
																					// Example: 3 becomes 2; 0 stays 0.
																					int unread = emessage.getFlags()
																							& 1;
																					String grpName = emessage.getGroupId();
																					if (unread > 0) {

																						store.clearMessageFlag(
																								msgID,
																								1);
																						int count = store
																								.getGroup(
																										grpName).unreadCount;
																						if (count > 0) {
																							count--;
																							store.updateGroupUnreadCount(
																									grpName,
																									count);
																						}
																					}

																					Toast.makeText(
																							activity,
																							"File downloaded, long press to open",
																							Toast.LENGTH_SHORT)
																							.show();
																					// Message status (downloaded) changes, so repaint
																					notifyDataSetChanged();
																				}
																			} catch (IOException e) {

																				progressDialog.dismiss();
																				LogConfig.v(LogConfig.Module.MOD_TCH_MSG_LIST, "CC_Tch_Msg_List_Adap",
																						"Downloaded File could not be saved");
																			}
																		}
																	});

																} else {
																	LogConfig.v(LogConfig.Module.MOD_TCH_MSG_LIST, "CC_Tch_Msg_List_Adap",
																			"File has not been downloaded successfully");
																}
															}
														});

												checkDownload.start();
												// Returning here skips the openResponse call below,
												// so starting a download does not also open the
												// item.
												return;
											}
									}
									// Nothing to download; open the item instead
									((CC_Tch_Msg_List) activity).openResponse(pendingItem.getName());
								}
							};
							
							currentHolder.image.setOnClickListener(clicker);
						}	// If file hasn't been downloaded (yet?)
					} // If file is a doc 

					if (isImage) {
						// Case 1b: try to load the downloaded picture first
						Bitmap bitmap = loadPicture(fn);
						// If we're able to load a picture
						if ((bitmap != null) && (!bitmap.equals(""))) {
							// A locally decoded picture marks the item active, so the row shows
							// the full image and gets no download listener.
							item.markActive();
							
							currentHolder.image.setImageBitmap(bitmap);
							currentHolder.image.setAdjustViewBounds(true);
							currentHolder.image.setScaleType(ScaleType.FIT_CENTER);
							currentHolder.image.setVisibility(View.VISIBLE);

						}
						// Else, show the thumbnail ("T" prepended to the pic name) if
						// there is one, and download the picture on click
						else {

							// The thumbnail name is the picture name with "T" in front. Example:
							// "pic.jpg" looks up "Tpic.jpg".
							String tnail = "T" + fn; 
							Bitmap tn = loadPicture(tnail);
							if ((tn != null) && (!tn.equals(""))) {
								currentHolder.image.setImageBitmap(tn);
								currentHolder.image.setVisibility(View.VISIBLE);
							} else {
								currentHolder.image.setImageResource(R.drawable.dnload_image);
							}

							Log.v("CC_Tch_Msg_List_Adapter", "Getview: Adding listener since " +
										"file not downloaded. Filename: " + tnail);

							currentHolder.image.setTag(item);
							currentHolder.image.setLongClickable(true);
							View.OnClickListener clicker = new OnClickListener() {
								
								@Override
								public void onClick(View v) {

									pendingItem = (ClassDetails) v.getTag();

									// Only an item whose getStatus() is 0 tries to load or
									// download the picture; any other status goes straight to
									// openResponse.
									if (pendingItem.getStatus() == 0) { 

										String msgID = pendingItem.getName();
										MessageRecord message = store.getMessage(msgID);
										fileName = message.getFileName();
										scheduleKey = message.getKey();

										fileServer = store.getSchool(scheduleKey);
										serverHost = fileServer.getServerAddress();

										boolean isImage = AppSession.isImageFile(fileName);
										if (isImage && (pendingItem.getStatus() == 0)) { 
											// If the full picture arrived since the row was bound,
											// it is shown from disk without a new request.
											Bitmap bitmap = loadPicture(fileName);

											// If we're able to load a picture
											if ((bitmap != null) && (!bitmap.equals(""))) {
												pendingItem.setImage(bitmap);
												pendingItem.markActive();
												
												currentHolder.image.setImageBitmap(bitmap);
												currentHolder.image.setVisibility(View.VISIBLE);
												
												// Image status (downloaded) changes, so repaint
												notifyDataSetChanged();
												return;
												
											} else {
												progressDialog.show();
												downloadPicture(fileName, serverHost, scheduleKey);
												Thread checkDownload = new Thread(
														new Runnable() {
															@Override
															public void run() {
																Looper.prepare();
																int backoff = 0;
																// Wait for upto a minute
																while ((downloadStatus == 0) && (backoff < 30)) {
																	try {
																		backoff++;
																		LogConfig.v(LogConfig.Module.MOD_TCH_MSG_LIST, "CC_Tch_Msg_List_Adap",
																				"Waiting for picture to download");
																		Thread.sleep(2000);
																	} catch (InterruptedException e) {
																		e.printStackTrace();
																	}
																}

																final int ds = downloadStatus;
																progressDialog.dismiss();
																// If the file has been downloaded
																if (ds == 1) {
																	LogConfig.v(LogConfig.Module.MOD_TCH_MSG_LIST, 
																			"CC_Tch_Msg_List_Adap", "File has been downloaded successfully");
																	// The picture is decoded on this background thread;
																	// only the view update is posted to the UI thread.
																	pictureBitmap = loadPicture(fileName);
																	if ((pictureBitmap != null)	&& (!pictureBitmap.equals(""))) {
																		activity.runOnUiThread(new Runnable() {
																			@Override
																			public void run() {
																				pendingItem.setImage(pictureBitmap);
																				pendingItem.markActive();			
																				currentHolder.image.setImageBitmap(pictureBitmap);
																				currentHolder.image.setVisibility(View.VISIBLE);

																				String msgID = pendingItem.getName();
																				MessageRecord emessage = store.getMessage(msgID);
																				int unread = emessage.getFlags() & 1;
																				String grpName = emessage.getGroupId();
																				if (unread > 0) {
																					store.clearMessageFlag(msgID, 1);
																					int count = store.getGroup(grpName).unreadCount;
																					if(count > 0){
																						count--;
																						store.updateGroupUnreadCount(grpName, count); 
																					} 
																				}

																				// Image status (downloaded) changes, so repaint
																				notifyDataSetChanged();
																			}
																		});
																	} else {
																		LogConfig.e(LogConfig.Module.MOD_TCH_MSG_LIST, 
																				"CC_Tch_Msg_List_Adap", "File downloaded but NOT OK");
																	}
																} else {
																	LogConfig.v(LogConfig.Module.MOD_TCH_MSG_LIST, 
																			"CC_Tch_Msg_List_Adap","File has not been downloaded successfully");
																}
															}
														});

												checkDownload.start();
												return;
											}

										}
									} 
									// Nothing to download; open the response page instead
									((CC_Tch_Msg_List) activity).openResponse(pendingItem.getName());
								}
							};
							
							currentHolder.image.setOnClickListener(clicker);
						}
					}

				// Case 2: Not an attachment; just a text message; set thread text 
				} else {
					// if msg is unread, the thread is displayed with a bold font
					currentHolder.thread
							.setTypeface(((status > 0) || (unreadFlag > 0)) ? Typeface.DEFAULT_BOLD
									: Typeface.DEFAULT);
					currentHolder.thread.setText(item.getCode());
					currentHolder.image.setImageBitmap(null);
				}

				// Response counts are not shown when listMode is 10
				if (listMode != 10) {
					currentHolder.totalResponses.setText(item.getTeacher());
					currentHolder.unreadResponses.setText(item.getRoom());
				}

				// Flag 0x10 shows "Pending" in place of the item's schedule text.
				currentHolder.timestamp.setText((message.getFlags() & 0x10 ) > 0 ?
								"Pending" : item.getSchedule());

				// The listener keeps the position it was created with; rows are given a new one
				// each time they are bound.
				vi.setOnClickListener(new RowClickListener(position));
	            vi.setLongClickable(true);

			}
		}

		// no items in list view
		else {
			// The placeholder row is always freshly inflated, and every field is cleared except
			// the thread text.
			vi = inflater.inflate(R.layout.cc_tch_msg_list_item, null);
			currentHolder = new ViewHolder();
			currentHolder.viewType = 0;
	        currentHolder.sender = (TextView)vi.findViewById(R.id.sentfrom); 
	        currentHolder.thread = (TextView)vi.findViewById(R.id.msg_thr); 
	        currentHolder.status = (TextView)vi.findViewById(R.id.status);  
	        currentHolder.totalResponses = (TextView)vi.findViewById(R.id.total_resp); 
	        currentHolder.unreadResponses = (TextView)vi.findViewById(R.id.unread_resp);  
	        currentHolder.timestamp = (TextView)vi.findViewById(R.id.timestp);
	        currentHolder.image = (ImageView)vi.findViewById(R.id.msg_img);
	        currentHolder.fileName = (TextView)vi.findViewById(R.id.msg_tchfname);

			vi.setTag(currentHolder);
			currentHolder.thread.setText("There are no messages to display");
	        currentHolder.sender.setText(null);
	        currentHolder.totalResponses.setText(null);
	        currentHolder.unreadResponses.setText(null);
	        currentHolder.timestamp.setText(null);
	        currentHolder.status.setText(null);
	        currentHolder.image.setImageBitmap(null);
		}

		return vi;

	}

	
	/****** This class to handle click event of row ******/
	private class RowClickListener implements OnClickListener {

		/**
		 * Row position captured when getView bound the row, used to index items on click.
		 */
		private int position;

		RowClickListener(int position) {
			this.position = position;
		}

		// Marks a clicked text message as read, then hands the row over to
		// the activity
		@Override
		public void onClick(View v) {
			// Both ad and message views carry a ViewHolder tag, so this cast holds for either row
			// type.
			selectedHolder = (ViewHolder) v.getTag();
			clickedItem = (ClassDetails) items.get(position);

			store = DataStore.getInstance(activity);

			String listItem = clickedItem.getName();

			if (listItem.equals("ads")) {
				// The ad is found by the id that getView stored in the item's index.
				AdItem adItem = store.getAd(clickedItem.getIndex());
				if (adItem.getLevel() == AppSession.pendingLevel) {
					store.incrementAdRunCount(adItem.getId());
				}
			} else {

				MessageRecord message = store.getMessage(listItem);
				fileName = message.getFileName();
				scheduleKey = message.getKey();

				fileServer = store.getSchool(scheduleKey);
				serverHost = fileServer.getServerAddress();

				// Only text messages are marked read on a row click; for attachments, the download
				// handlers clear the unread state.
				if ((fileName == null)|| (fileName.equals(""))) {

					int flag = message.getFlags();
					int unread = flag & 1;
					String grpName = message.getGroupId();
					if (unread > 0) {

						store.clearMessageFlag(listItem,
								1);

						int count = store.getGroup(grpName).unreadCount;
						if (count > 0) {
							count--;
							store.updateGroupUnreadCount(grpName, count);
						}
					}

					// Only with listMode 10 is the bold font dropped at once; in other modes the
					// row keeps its font until it is bound again.
					if ((listMode == 10)) {
						selectedHolder.thread
								.setTypeface(Typeface.DEFAULT);
					}
				}

			}
			((CC_Tch_Msg_List)activity).openItem(position);
		}
	}



	/**
	 * Holds a row's views so getView can rebind them without repeated findViewById calls. viewType
	 * 0 marks a message row and 1 the ad row; item is the ClassDetails last bound to the row.
	 */
	public static class ViewHolder {
		public int viewType;
		public TextView thread;
        public TextView status;
        public TextView sender;
		public TextView totalResponses;
		public TextView unreadResponses;
		public TextView timestamp;
		public TextView fileName;
		public ImageView image;
		public ClassDetails item;
	}

	/**
	 * Rows and images use RowClickListener and their own listeners, so this adapter-level handler
	 * only logs.
	 */
	@Override
	public void onClick(View v) {
		Log.v("CC_Tch_Msg_List_Adapter", "=====Row button clicked=====");

	}

}
