/*
 * Binds message responses to list rows for a response screen. Each item becomes an ad row, a text
 * response, or a response with a document or picture attachment, and tapping a missing attachment
 * starts its download. getView looks each item's title up in DataStore, reads the message record
 * and its flags, and picks the icons, text and click listeners from them. downloadFile and
 * downloadPicture set downloadState from their HTTP callbacks while a background thread polls that
 * field. On success the thread updates the item, clears the unread flag, lowers the sender's
 * unread count and refreshes the list.
 */
package com.calnodex.classconnect;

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

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

/**
 * The onClick declared here is empty; row taps go through ItemClickListener and attachment taps
 * through the listeners set on each row's image view.
 */
public class MessageResponseAdapter extends BaseAdapter implements
		OnClickListener {

	/**
	 * One ad row, inflated in the constructor and returned for every ads item, so all ad rows
	 * share this view and each bind overwrites the previous ad's content.
	 */
	View adTemplateView;
	ViewHolder adHolder;

	/**
	 * The item bound by the latest getView call; click handlers read their item from the image
	 * view's tag rather than from this field.
	 */
	SyncState currentItem = null;
	private Activity activity;
	private static LayoutInflater inflater = null;
	/**
	 * Raw list of SyncState items. An item titled "ads" stands for an ad slot, and any other title
	 * is a message key for DataStore.
	 */
	private ArrayList items;
	DataStore dataStore;
	
	/**
	 * Holder of the row last tapped, read from the view tag so its text can be unbolded once the
	 * message is marked read.
	 */
	ViewHolder clickedHolder;
	
	private AsyncHttpClient httpClient = null;
	ProgressDialog progressDialog;
	/**
	 * Reassigned for every non-ad row getView binds; the download completion code updates images
	 * and labels through it.
	 */
	ViewHolder responseHolder;
	/**
	 * Download progress shared by both downloaders and their polling threads: 0 while waiting, 1
	 * set by onSuccess, 3 when the path is refused or onFinish runs while still 0.
	 * Only one download is tracked at a time; starting another resets it to 0.
	 */
	int downloadState = 0;
	School school;
	SyncState clickedItem = null;

	/**
	 * Filled from the tapped message record before a download starts and read again by the polling
	 * thread, which rebuilds the local path from fileName.
	 */
	String fileName = null;
	/**
	 * Set from the first message row bound and never reset; getView passes it to getAdForSchool,
	 * so ad rows bound before any message row ask with null.
	 */
	String chatId = null;
	SyncState pendingItem = null;
	String schoolId = null;
	String baseUrl = null;
	/**
	 * Decoded on the picture polling thread and read later inside its runOnUiThread task.
	 */
	Bitmap pictureBitmap = null;
	AppSession appConfig;
	private Context appContext;

	/**
	 * Needs a live Activity: the progress dialog, the inflater and the AppSession data all come
	 * from it, and the shared ad row is prepared here.
	 */
	public MessageResponseAdapter(Activity a, ArrayList items, Resources r) {
		this.activity = a;
		this.items = items;
		progressDialog = new ProgressDialog(this.activity);
		progressDialog.setMessage("Downloading the file...");
		appConfig = AppSession.getInstance();
		appConfig.initData(this.activity);

		if (httpClient == null)
			httpClient = new AsyncHttpClient(true, 0, 0);

		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		appContext = activity.getApplicationContext();
		
		adTemplateView =  inflater.inflate(R.layout.cc_ad_list_item, null);
		adHolder = new ViewHolder();
		adHolder.imageView = (ImageView) adTemplateView
				.findViewById(R.id.ad_img);
		adHolder.senderText = (TextView) adTemplateView.findViewById(R.id.ad_spon);
		adHolder.messageText = (TextView) adTemplateView.findViewById(R.id.ad_title);
		adHolder.timeText = (TextView) adTemplateView.findViewById(R.id.ad_text);
		// viewType 1 marks the ad template, which getView checks so the shared ad view is never
		// reused as a response row.
		adHolder.viewType = 1;
		// Tagged now, so the shared view also carries its holder when no ad is found for it.
		adTemplateView.setTag(adHolder);
	}

	/**
	 * Resolves the name inside the public Pictures folder and returns the decoded bitmap, or null.
	 * Null comes back when the name escapes that folder, when no file is there, or when the file
	 * is empty or cannot be decoded. In the last two cases the file is deleted, so a later tap
	 * finds it missing and downloads it again. Exceptions are logged and also give null.
	 */
	public Bitmap loadPicture(String fileName) {
		Bitmap usePicture = null;
		try {
			File path = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			File fullPath = new File(path.getAbsolutePath() + "/" + fileName);
			LogConfig.logDebug(LogConfig.Module.MOD_MSG_RESP,
					"CC_Msg_Resp_Adap",
					"getPicture: path, filename"
							+ (path.getAbsolutePath() + ", " + fileName));
			// A name such as "../x.jpg" resolves to a canonical path outside Pictures, so no file
			// is read or deleted and null is returned.
			if (!isInsideFolder(path, fullPath)) {
				LogConfig.logWarning(LogConfig.Module.MOD_MSG_RESP,
						"CC_Msg_Resp_Adap",
						"image file name is not inside the pictures folder");
				return (usePicture);
			}
			if (fullPath.isFile() || fullPath.exists() || fullPath.canRead()) {
				if (fullPath.length() > 0) {
					usePicture = BitmapFactory.decodeFile(fullPath
							.getAbsolutePath());
					if (usePicture != null)
						return (usePicture);
				}
				// blob is not a picture. delete the bad data
				fullPath.delete();
			} else
				LogConfig.logWarning(LogConfig.Module.MOD_MSG_RESP,
						"CC_Msg_Resp_Adap",
						"image file has not yet been downloaded");
		} catch (Exception e) {
			LogConfig.logError(LogConfig.Module.MOD_MSG_RESP,
					"CC_Msg_Resp_Adap", "imageDownload hit exception");
			e.printStackTrace();
		}
		return (usePicture);
	}

	/**
	 * Starts an asynchronous GET of a document into the path AppSession builds and returns at
	 * once; the outcome only appears later in downloadState. If building the path, creating the
	 * file or starting the request throws, the exception is logged and downloadState stays 0, so a
	 * polling thread waits out its full limit.
	 */
	public void downloadFile(String filename, String url, String key) {
		// Reset first so the polling thread started right after this call waits on this download's
		// callbacks alone.
		downloadState = 0;
		LogConfig.logDebug(LogConfig.Module.MOD_MSG_LIST,
				"CC_Msg_Resp_Adap",
				"FileDownload: filename is " + filename + " and URL is " + url);
		try {
			String fPath = AppSession.buildAttachmentPath(false,
					filename, null);
			File dotextFile = new File(fPath);
			dotextFile.createNewFile();
			// No separator is added between url and key: base "B", key "k1" and name "a.pdf" give
			// "Bk1/doc/a.pdf", so the base URL must supply its own trailing slash.
			String urlstring = url + key + "/doc/" + filename;
			String encodedurlstring = URLEncoder.encode(urlstring, "UTF-8");
			httpClient.get(encodedurlstring, new FileAsyncHttpResponseHandler(dotextFile) {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
							  File file) {
					// Successfully created
					downloadState = 1;
				}

				// onFailure leaves downloadState at 0; onFinish then turns it into 3, which ends
				// the polling loop early instead of after the full wait.
				@Override
				public void onFailure(int statusCode, Header[] headers,
							  Throwable error, File file) {
					if (statusCode == 404) {
						Toast.makeText(CC_Main.appContext,
								R.string.ccl_file_not_found, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(activity, "Download failed",
								Toast.LENGTH_SHORT).show();
					}
					LogConfig.logError(LogConfig.Module.MOD_MSG_LIST,
							"CC_Msg_Resp_Adap",
							"Get Failure: HTTP Status Code " + statusCode);
					// Removing the empty target keeps getView from finding a leftover file for
					// this name.
					file.delete();
				}

				@Override
				public void onRetry(int bytesWritten) {
				}

				@Override
				public void onFinish() {
					// mark the download as finished without success if nothing else did
					if (downloadState == 0) {
						downloadState = 3;
					}
				}

				@Override
				public void onStart() {
				}
			});
		} catch (Exception e) {
			LogConfig.logError(LogConfig.Module.MOD_MSG_LIST,
					"CC_Msg_Resp_Adap",
					"file Download hit exception");
			e.printStackTrace();
		}
	}

	/**
	 * Works like downloadFile, but the target is in the public Pictures folder and the request
	 * path uses "/full/". A name that resolves outside that folder sets downloadState to 3 at
	 * once. When the file already exists, no request is made and downloadState is not changed.
	 */
	public void downloadPicture(String filename, String url, String key) {
		downloadState = 0;
		LogConfig.logDebug(LogConfig.Module.MOD_MSG_RESP,
				"CC_Msg_Resp_Adap", "Picturedownload: filename is "
						+ filename + " and Picturedownload: URL is " + url);
		try {
			File path = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

			File fullPath = new File(path.getAbsolutePath() + "/" + filename);
			if (!isInsideFolder(path, fullPath)) {
				LogConfig.logError(LogConfig.Module.MOD_MSG_RESP,
						"CC_Msg_Resp_Adap",
						"image file name is not inside the pictures folder");
				downloadState = 3;
				return;
			}
			if (fullPath.exists()) {
				// decode the existing bitmap; the result is not used
				BitmapFactory.decodeFile(fullPath.getAbsolutePath());
			} else {
				// The empty target is created before the request so the file handler has a
				// destination; onFailure deletes it again.
				fullPath.createNewFile();
				String urlstring = url
						+ key
						+ "/full/" + filename;
				String encodedurlstring = URLEncoder.encode(urlstring, "UTF-8");
				httpClient.get(encodedurlstring, new FileAsyncHttpResponseHandler(fullPath) {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
								  File file) {
						// Once the full picture is saved, AppSession removes the thumbnail for
						// that file before success is signalled.
						appConfig.deleteThumbnail(file);
						downloadState = 1;
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
								  Throwable error, File file) {
						if (statusCode == 404) {
							Toast.makeText(CC_Main.appContext,
									R.string.ccl_file_not_found, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(activity, "Download failed",
									Toast.LENGTH_SHORT).show();
						}
						LogConfig.logError(LogConfig.Module.MOD_MSG_RESP,
								"CC_Msg_Resp_Adap",
								"Get Failure: HTTP Status Code " + statusCode);
						file.delete();
					}

					@Override
					public void onRetry(int bytesWritten) {
					}

					@Override
					public void onFinish() {
						// mark the download as finished without success if nothing else did
						if (downloadState == 0) {
							downloadState = 3;
						}
					}

					@Override
					public void onStart() {
					}
				});
			}
		} catch (Exception e) {
			LogConfig.logError(LogConfig.Module.MOD_MSG_RESP,
					"CC_Msg_Resp_Adap", "imageDownload hit exception");
			e.printStackTrace();
		}
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links, and requires the folder
	 * path plus a separator as a prefix. For folder /p, the file /p/a.jpg passes, while /p2/a.jpg
	 * and /p itself fail. An IOException from resolving either path propagates to the caller's
	 * catch.
	 */
	private static boolean isInsideFolder(File folder, File file)
			throws IOException {
		String folderPath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(folderPath + File.separator);
	}

	@Override
	public int getCount() {
		/* if there are no items, return one for the empty item */
		if (items.size() <= 0)
			return (1);
		else
			return items.size();
	}

	/**
	 * Returns the boxed position, not the SyncState; code that needs the item reads items
	 * directly.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Produces three shapes of row: the placeholder when items is empty, the shared ad view for
	 * items titled "ads", and a response row otherwise. Response rows are reset before binding,
	 * because convertView may still carry another message's text, scale type, listener and tag.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = null;
		if (items.size() > 0) {
			vi = convertView;
			currentItem = null;
			currentItem = (SyncState) items.get(position);
			dataStore = DataStore.getInstance(activity);
			String title = currentItem.getTitle();
			// An ads item always gets adTemplateView whatever convertView is; when no ad is found,
			// the view keeps the previous ad's content and listener.
			if (title.equals("ads")) {
				vi = adTemplateView;
				
				AdItem ad = appConfig.getAdForSchool(chatId);
				if (ad != null) {
					// Ads with this charge type count a run each time their row is bound;
					// ItemClickListener counts a run on tap for the pendingLevel type instead.
					if (ad.getChargeType() == AppSession.retryLevel) {
						dataStore.incrementAdRunCount(ad.getId());
					}
					// The ad id is stored in the item's count so ItemClickListener can fetch the
					// same ad back from DataStore.
					currentItem.setCount(ad.getId());
					
					adHolder.senderText.setText(appContext.getResources().getText(R.string.ad_spon_text));
					// The ad image is read from the app's private files directory. If it decodes,
					// the text fields are cleared and the image fills the row; otherwise the title
					// and text show with no image.
					Bitmap imageBitmap = BitmapFactory.decodeFile(new File(appContext.getFilesDir(), ad.getImageFile()).getAbsolutePath());
					if (imageBitmap != null) {
						adHolder.messageText.setText(null);
						adHolder.timeText.setText(null);
						adHolder.imageView.setImageBitmap(imageBitmap);
						adHolder.imageView.setMinimumHeight(AppSession.listSize);
						adHolder.imageView.setScaleType(ScaleType.FIT_XY);
						adHolder.imageView.setVisibility(View.VISIBLE);
					} else {
						adHolder.imageView.setImageBitmap(null);
						adHolder.messageText.setText(ad.getTitle());
						adHolder.timeText.setText(ad.getText());
					}
					vi.setBackgroundColor(appContext.getResources().getColor(R.color.app_background));
					vi.setTag(adHolder);
					vi.setOnClickListener(new ItemClickListener(position));
				}

			}
            else {
				if (vi == null) {
					vi = inflater.inflate(R.layout.cc_msg_response_item, null);
					responseHolder = new ViewHolder();
					responseHolder.viewType = 0;
					responseHolder.messageText = (TextView) vi
							.findViewById(R.id.msg_resp);
					responseHolder.timeText = (TextView) vi
							.findViewById(R.id.rtimestp);
					responseHolder.senderText = (TextView) vi
							.findViewById(R.id.msgfrom);
					responseHolder.statusText = (TextView) vi
							.findViewById(R.id.status);
					responseHolder.imageView = (ImageView) vi
							.findViewById(R.id.msg_resp_img);
					responseHolder.fileNameText = (TextView) vi
							.findViewById(R.id.msg_rsp_filename);
					vi.setTag(responseHolder);
				} else {
					responseHolder = (ViewHolder) vi.getTag();
				}
				// A recycled view holding the ad template's holder is not reused for a message; a
				// fresh row is inflated, so the shared ad view never receives message content.
				if (responseHolder.viewType == 1) {
					vi = inflater.inflate(R.layout.cc_msg_response_item, null);
					responseHolder = new ViewHolder();
					responseHolder.viewType = 0;
					responseHolder.messageText = (TextView) vi
							.findViewById(R.id.msg_resp);
					responseHolder.timeText = (TextView) vi
							.findViewById(R.id.rtimestp);
					responseHolder.senderText = (TextView) vi
							.findViewById(R.id.msgfrom);
					responseHolder.statusText = (TextView) vi
							.findViewById(R.id.status);
					responseHolder.imageView = (ImageView) vi
							.findViewById(R.id.msg_resp_img);
					responseHolder.fileNameText = (TextView) vi
							.findViewById(R.id.msg_rsp_filename);
					vi.setTag(responseHolder);
				}
				
				responseHolder.messageText.setText("");
				responseHolder.fileNameText.setText("");
				responseHolder.imageView.setScaleType(ScaleType.FIT_START);
				responseHolder.imageView.setAdjustViewBounds(false);
				// A recycled row's image may still hold another message's click listener and tag.
				responseHolder.imageView.setOnClickListener(null);
				responseHolder.imageView.setClickable(false);
				responseHolder.imageView.setTag(null);
				currentItem = null;
				currentItem = (SyncState) items.get(position);
				responseHolder.item = currentItem;
				title = currentItem.getTitle();
				int status = 0;
				dataStore = DataStore.getInstance(activity);
				MessageRecord cm = dataStore.getMessage(title);
				if (chatId == null) {
					chatId = cm.getKey();
				}
				int flags = cm.getFlags();
				// recalled flag
				status = flags & 0x800;

				// teacher flag of the sender
				int isTeacher = dataStore
						.getMessage(cm.getSender()).getFlags() & 0x100;
				boolean isOwnMessage = false;
				// The row is drawn as the user's own only when the message's category equals the
				// session user key, and this only picks the background selector.
				isOwnMessage = (cm.category.equals(appConfig.getUserKey()));

				vi.setBackgroundResource(isOwnMessage ? R.drawable.msglist_row_self_selector
						: R.drawable.msglist_row_other_selector);
				responseHolder.statusText
						.setTextColor(status == 0x800 ? Color.RED
								: AppSession.defaultColor);
				responseHolder.statusText
						.setText(status == 0x800 ? "Recalled message"
								: "");
				// A non-empty file name leads to the attachment branch. Without one, the subtitle
				// is shown, bold while the unread bit is set.
				String attachmentName = cm.getFileName();
				if (attachmentName != null && !attachmentName.equals("")) {
					responseHolder.messageText.setText("");
					// attachment flag
					if ((cm.getFlags() & 0x200) > 0) {
						// Only non-image attachments
						// are handled as documents in this block.
						boolean isImage = AppSession.isImageFile(attachmentName);
						if (!isImage) {
							// A document counts as local, and the item is marked completed, only
							// when the file exists with at least one byte; otherwise the download
							// icon shows. An IOException from building the path leaves the item
							// not completed, so the download listener is still attached.
							try {
								String fPath = AppSession.buildAttachmentPath(
										isImage, attachmentName, null);
								File dotextFile = new File(fPath);
								// Everything after the first dot becomes the type label, so
								// "report.final.pdf" shows "final.pdf".
								int index = attachmentName.indexOf(".");
								if (index != -1)
									responseHolder.fileNameText
											.setText(attachmentName.substring(
													index + 1)); // get the file type from the name
								if (dotextFile.exists() && dotextFile.length() > 0) {
									responseHolder.imageView
											.setImageResource(R.drawable.doc_local);
									currentItem.markCompleted();
								} else
									responseHolder.imageView
											.setImageResource(R.drawable.doc_dnload);
							} catch (IOException e1) {
							}

							if (!currentItem.isCompleted()) {
								Log.v("CC_Msg_Resp_Adapter",
										"Getview: Adding doc listener since file not downloaded. "
												+ "Filename: "
												+ attachmentName);
								// The tag carries this row's item, so the click handler acts on
								// the item the view was bound for, not whatever currentItem holds
								// at tap time.
								responseHolder.imageView.setTag(currentItem);
								responseHolder.imageView.setLongClickable(true);
								responseHolder.imageView
										.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												pendingItem = (SyncState) v
														.getTag();
												if (!pendingItem.isCompleted()) {
													String title = pendingItem
															.getTitle();
													MessageRecord im = dataStore
															.getMessage(title);
													fileName = im.getFileName();
													schoolId = im.getKey();
													school = dataStore
															.getSchool(schoolId);
													baseUrl = school
															.getBaseUrl();
													// The dialog opens before the request starts and is
													// closed by the polling thread when it stops
													// waiting.
													progressDialog.show();
													downloadFile(fileName, baseUrl,
															schoolId);

													// Polls downloadState every 2000 ms for up to 30
													// tries, about 60 seconds at most, even if no
													// callback ever changes the state. Any result other
													// than 1 is only logged.
													new Thread(new Runnable() {
														@Override
														public void run() {
															Looper.prepare();
															int attempts = 0;
															while (downloadState == 0
																	&& attempts < 30) {
																attempts++;
																try {
																	LogConfig
																			.logDebug(LogConfig.Module.MOD_MSG_LIST,
																					"CC_Tch_Msg_Resp_Adap",
																					"Waiting for Document to download");
																	Thread.sleep(2000);
																} catch (InterruptedException e) {
																	e.printStackTrace();
																}
															}
															final int result = downloadState;

															progressDialog
																	.dismiss();
															if (result == 1) {
																LogConfig
																		.logDebug(LogConfig.Module.MOD_MSG_LIST,
																				"CC_Msg_Resp_Adap",
																				"File has been downloaded successfully");
																activity.runOnUiThread(new Runnable() {
																	@Override
																	public void run() {
																		// Runs on the UI thread because it changes views and
																		// calls notifyDataSetChanged. It checks that the
																		// file exists before marking the item completed.
																		try {
																			String fPath = AppSession
																					.buildAttachmentPath(
																							false,
																							fileName,
																							null);
																			File dotextFile = new File(
																					fPath);
																			if (dotextFile
																					.exists()) {
																				responseHolder.imageView
																						.setImageResource(R.drawable.doc_local);
																				int index = fileName
																						.indexOf(".");
																				// get the file type from the name
																				if (index != -1)
																					responseHolder.fileNameText
																							.setText(fileName
																									.substring(index + 1));
																				pendingItem
																						.markCompleted();
																				int status;
																				// mark the response as read and
																				// decrement the sender's unread count
																				String title = pendingItem
																						.getTitle();
																				MessageRecord im = dataStore
																						.getMessage(title);
																				status = im
																						.getFlags() & 1;
																				if (status > 0) {
																					dataStore
																							.clearMessageFlag(
																									title,
																									1);
																					// The sender's record keeps its unread total in the
																					// status field. It is lowered by one and written
																					// back as "num_unread_responses", and a count
																					// already at 0 is left alone.
																					int count = dataStore
																							.getMessage(im
																									.getSender()).status;
																					if (count > 0) {
																						dataStore
																								.updateMessageInt(
																										im.getSender(),
																										"num_unread_responses",
																										count - 1);
																					}
																				}
																				Toast.makeText(
																						activity,
																						"File downloaded, long press to view",
																						Toast.LENGTH_SHORT)
																						.show();

																				// Rebinding after markCompleted lets getView show
																				// the local icon and leave this row's image without
																				// a download listener.
																				notifyDataSetChanged();
																			}
																		} catch (IOException e) {
																			progressDialog
																					.dismiss();
																			LogConfig
																					.logDebug(LogConfig.Module.MOD_MSG_LIST,
																							"CC_Msg_Resp_Adap",
																							"Downloaded File could not be saved");
																		}
																	}
																});
															} else {
																LogConfig
																		.logDebug(LogConfig.Module.MOD_MSG_LIST,
																				"CC_Msg_Resp_Adap",
																				"File has not been downloaded successfully");
															}
														}
													}).start();
												} else {
													// can try to open the
													// attachment
													((CC_Msg_Response) activity)
															.openAttachment(pendingItem
																	.getTitle());
												}
											}
										});

							}
						}
					}
					// Image attachments are handled whether or not the attachment flag is set. The
					// full picture is tried first, then the same name with "T" in front, and the
					// download icon shows only if both fail.
					if (AppSession.isImageFile(attachmentName)) {
						Bitmap imageBitmap = loadPicture(attachmentName);
						if (imageBitmap == null) {
							// attachmentName now holds the prefixed name, which only the log line
							// below uses; the click handler reads the original name from the
							// message record.
							attachmentName = "T" + attachmentName;
							imageBitmap = loadPicture(attachmentName);
							if (imageBitmap == null) {
								responseHolder.imageView
										.setImageResource(R.drawable.dnload_image);
							} else {
								responseHolder.imageView
										.setImageBitmap(imageBitmap);
								responseHolder.imageView
										.setVisibility(View.VISIBLE);
							}
							Log.v("CC_Msg_Resp_Adapter",
									"Getview: Adding listener since file not " +
									"downloaded. Filename: "
									+ attachmentName);
							// The listener is attached whenever the full picture is missing, even
							// if the prefixed image was found, so a tap can still fetch the full
							// one.
							responseHolder.imageView.setTag(currentItem);
							responseHolder.imageView
									.setLongClickable(true);
							responseHolder.imageView
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											pendingItem = (SyncState) v
													.getTag();
											Bitmap picture = null;
											// Only an item with sync state 0 tries to load or
											// download the picture; any other value falls through
											// to openAttachment.
											if (pendingItem.getSyncState() == 0) {
												String title = pendingItem
														.getTitle();
												MessageRecord im = dataStore
														.getMessage(title);
												fileName = im.getFileName();
												schoolId = im.getKey();
												school = dataStore
														.getSchool(schoolId);
												baseUrl = school
														.getBaseUrl();
												if (AppSession
														.isImageFile(fileName)
														&& pendingItem
																.getSyncState() == 0) {
													// The file may have arrived since the row was bound,
													// so the full picture is tried locally before any
													// download.
													picture = loadPicture(fileName);
													if (picture != null
															&& !picture
																	.equals("")) {
														pendingItem
																.setThumbnail(picture);
														pendingItem
																.markSynced();
														responseHolder.imageView
																.setImageBitmap(picture);
														responseHolder.imageView
																.setVisibility(View.VISIBLE);
														notifyDataSetChanged();
														return;
													} else {
														progressDialog.show();
														downloadPicture(
																fileName,
																baseUrl, schoolId);
														// Uses the same polling as the document download: 30
														// tries 2000 ms apart.
														new Thread(
																new Runnable() {
																	@Override
																	public void run() {
																		Looper.prepare();
																		int attempts = 0;
																		while (downloadState == 0
																				&& attempts < 30) {
																			attempts++;
																			try {
																				LogConfig
																						.logDebug(LogConfig.Module.MOD_TCH_MSG_RESP,
																								"CC_Tch_Msg_Resp_Adap",
																								"Waiting for picture to download");
																				Thread.sleep(2000);
																			} catch (InterruptedException e) {
																				e.printStackTrace();
																			}
																		}
																		final int result = downloadState;
																		progressDialog
																				.dismiss();

																		if (result == 1) {
																			LogConfig
																					.logDebug(LogConfig.Module.MOD_TCH_MSG_RESP,
																							"CC_Msg_Resp_Adap",
																							"File has been downloaded successfully");
																			// download is done so try to load the picture
																			pictureBitmap = loadPicture(fileName);
																			// The bitmap is decoded on this background thread
																			// and handed to the UI thread through pictureBitmap.
																			// A file that fails to decode has already been
																			// deleted by loadPicture, and only an error is
																			// logged.
																			if (pictureBitmap != null
																					&& !pictureBitmap
																							.equals("")) {
																				activity.runOnUiThread(new Runnable() {
																					@Override
																					public void run() {
																						pendingItem
																								.setThumbnail(pictureBitmap);
																						pendingItem
																								.markSynced();
																						responseHolder.imageView
																								.setImageBitmap(pictureBitmap);
																						responseHolder.imageView
																								.setVisibility(View.VISIBLE);
																						// mark the response as read and decrement the sender's unread count
																						int status;
																						String title = pendingItem
																								.getTitle();
																						MessageRecord im = dataStore
																								.getMessage(title);
																						status = im
																								.getFlags() & 1;
																						if (status > 0) {

																							dataStore
																									.clearMessageFlag(
																											title,
																											1);
																							int count = dataStore
																									.getMessage(im
																											.getSender()).status;
																							if (count > 0) {
																								dataStore
																										.updateMessageInt(
																												im.getSender(),
																												"num_unread_responses",
																												count - 1);
																							}
																						}
																						notifyDataSetChanged();
																					}
																				});
																			} else {
																				LogConfig
																						.logError(LogConfig.Module.MOD_TCH_MSG_RESP,
																								"CC_Msg_Resp_Adap",
																								"File downloaded but NOT OK");
																			}
																		} else {
																			LogConfig
																					.logDebug(LogConfig.Module.MOD_TCH_MSG_RESP,
																							"CC_Msg_Resp_Adap",
																							"File has not been downloaded successfully");
																		}
																	}
																}).start();
														return;
													}
												}
											}
											// the picture is already available, open it
											((CC_Msg_Response) activity)
													.openAttachment(pendingItem
															.getTitle());
										}
									});
						} else {
							// With the full picture present, the item is synced, no click listener
							// is attached, and the image is centred and scaled with adjusted
							// bounds.
							currentItem.markSynced();
							responseHolder.imageView.setImageBitmap(imageBitmap);
							responseHolder.imageView
									.setAdjustViewBounds(true);
							responseHolder.imageView
									.setScaleType(ScaleType.FIT_CENTER);
							responseHolder.imageView
									.setVisibility(View.VISIBLE);
						}
					}
				} else {
					boolean isNew = false;
					// unread flag
					isNew = ((flags & 1) != 0);
					responseHolder.messageText
							.setTypeface(isNew ? Typeface.DEFAULT_BOLD
									: Typeface.DEFAULT);
					responseHolder.messageText
							.setText(currentItem.getSubtitle());
					responseHolder.imageView.setImageBitmap(null);
				}

				// send requested flag
				responseHolder.timeText
						.setText((cm.getFlags() & 0x10) > 0 ? "Pending"
								: currentItem.getSummary());

				// The From line shows only when the sender's record lacks the teacher bit, and its
				// text is the item's getImageUrl value.
				responseHolder.senderText
						.setText((isTeacher <= 0) ? "From: "
								+ currentItem.getImageUrl()
								: "");

				// Each response row gets a new ItemClickListener for its position, replacing any
				// listener left on a recycled view.
				vi.setOnClickListener(new ItemClickListener(position));
				vi.setLongClickable(true);
			}
        } else {
			// With no items, a fresh placeholder row is inflated on every call and convertView is
			// ignored.
			vi = inflater.inflate(R.layout.cc_msg_response_item, null);
			responseHolder = new ViewHolder();
			responseHolder.viewType = 0;
			responseHolder.messageText = (TextView) vi
					.findViewById(R.id.msg_resp);
			responseHolder.timeText = (TextView) vi
					.findViewById(R.id.rtimestp);
			responseHolder.senderText = (TextView) vi
					.findViewById(R.id.msgfrom);
			responseHolder.statusText = (TextView) vi
					.findViewById(R.id.status);
			responseHolder.imageView = (ImageView) vi
					.findViewById(R.id.msg_resp_img);
			responseHolder.fileNameText = (TextView) vi
					.findViewById(R.id.msg_rsp_filename);
			vi.setTag(responseHolder);
			responseHolder.messageText.setText("There are no messages to display");
			responseHolder.timeText.setText(null);
			responseHolder.statusText.setText(null);
			responseHolder.senderText.setText(null);
			responseHolder.imageView.setImageBitmap(null);
		}
		return vi;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Caches a row's widgets in the view tag so rebinding skips findViewById. viewType 0 is a
	 * response row and 1 the ad template. The ad holder leaves statusText and fileNameText null,
	 * which is why getView never binds a response through it.
	 */
	public static class ViewHolder {
		public TextView messageText;
		public TextView timeText;
		public TextView statusText;
		public TextView senderText;
		public ImageView imageView;
		public TextView fileNameText;
		public SyncState item;
		public int viewType;
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Handles a tap on a whole row by position. Ads count a run for the pendingLevel charge type,
	 * and messages without an attachment are marked read and unbolded. Every tap then asks the
	 * activity to open the item, so the activity must be a CC_Msg_Response or the cast throws. A
	 * message tap also overwrites the shared fileName, schoolId, school and baseUrl fields.
	 */
	private class ItemClickListener implements OnClickListener {
		private int position;

		ItemClickListener(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View v) {
			clickedHolder = (ViewHolder) v.getTag();
			clickedItem = (SyncState) items
					.get(position);

			dataStore = DataStore.getInstance(activity);
			String itemKey = clickedItem.getTitle();
			if (itemKey.equals("ads")) {
				// The ad id was stored in the item's count when its row was bound.
				AdItem ad = dataStore.getAd(clickedItem.getCount());
				if (ad.getChargeType() == AppSession.pendingLevel) {
					dataStore.incrementAdRunCount(ad.getId());
				}
			} else {
				/* mark this message as read if it is not already read */

				MessageRecord cm = dataStore.getMessage(itemKey);

				fileName = cm.getFileName();
				schoolId = cm.getKey();
				school = dataStore.getSchool(schoolId);
				baseUrl = school.getBaseUrl();

				// only messages without an attachment are marked read here
				if (fileName == null || fileName.equals("")) {
					// clear the unread flag and decrement the sender's unread count
					if ((cm.getFlags() & 1) > 0) {
						dataStore
								.clearMessageFlag(
										itemKey,
										1);
						// The same unread rule as after a download: the sender's status is lowered
						// by one and never below zero.
						int count = dataStore.getMessage(
								cm.getSender()).status;
						if (count > 0) {
							dataStore.updateMessageInt(
									cm.getSender(),
									"num_unread_responses",
									count - 1);
						}
					}
					// Unbolds the text right away, so the row looks read without waiting for a
					// list refresh.
					clickedHolder.messageText
							.setTypeface(Typeface.DEFAULT);
				}
			}
			((CC_Msg_Response) activity)
					.openItem(position);
		}
	}
}
