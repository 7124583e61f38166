/*
 * Backs a list of responses to one message, turning each MessageThread into a row: an ad row when
 * the thread is named "ads", a response row built from its MessageRecord in DataStore, or a single
 * placeholder row when the list is empty. getView fills each row and attaches click listeners.
 * Clicking a document or picture icon starts downloadFile or downloadPicture plus a background
 * thread that polls the shared downloadState field, then updates the row on the UI thread. The
 * click handlers write fileName, groupId, serverUrl and pendingMessage, and those threads read
 * them later, so the fields hold one download's values at a time. Row clicks go through
 * PositionClickListener, which reports the position to the CC_Indv_Msg_Response activity.
 */
package com.calnodex.classconnect;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import static com.calnodex.classconnect.LogConfig.Module.MOD_MSG_INDV_RESP;
import static com.calnodex.classconnect.LogConfig.Module.MOD_MSG_LIST;
import static com.calnodex.classconnect.LogConfig.Module.MOD_TCH_MSG_RESP;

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
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.Header;

/**
 * This is the adapter used to show responses to individual message.
 */
public class MessageResponseAdapter2 extends BaseAdapter implements
		View.OnClickListener {

	private Activity activity;
	/**
	 * The list passed to the constructor, held by reference; getView and PositionClickListener
	 * cast its entries to MessageThread by position.
	 */
	private ArrayList messages;
	private Context appContext;
	/**
	 * Static, so each new adapter overwrites the inflater held for all instances.
	 */
	private static LayoutInflater inflater = null;
	/**
	 * A single ad row built in the constructor and returned for every "ads" position, so all ad
	 * positions share this one view and adHolder.
	 */
	View adView;

	MessageThread currentMessage = null;
	DataStore database;
	private AsyncHttpClient httpClient = null;
	AppSession config;
	/**
	 * Shared download outcome: 0 while a request is pending, 1 after onSuccess, 3 when onFinish
	 * runs without a success. Both download methods reset it to 0, and the polling threads read
	 * it.
	 */
	int downloadState = 0;

	MessageThread clickedMessage = null;
	ViewHolder clickedHolder;
	School recipient;
	/**
	 * fileName, groupId, recipient and serverUrl are filled from the clicked message's record just
	 * before a download, and the polling thread's UI step reads fileName again afterward.
	 */
	String fileName = null;
	String courseId = null;
	/**
	 * The message whose icon was clicked last, taken from that image view's tag.
	 */
	MessageThread pendingMessage = null;
	String groupId = null;
	String serverUrl = null;
	ProgressDialog progressDialog;
	ViewHolder adHolder;
	/**
	 * Carries the decoded picture from the polling thread into the runnable it posts to the UI
	 * thread.
	 */
	Bitmap pictureBitmap = null;

	/**
	 * Builds the progress dialog, the HTTP client and the shared ad row with its holder once, so
	 * getView only fills the ad row in.
	 */
	public MessageResponseAdapter2(Activity a, ArrayList m, Resources s) {
		activity = a;
		messages = m;
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage("Downloading the file...");
		config = AppSession.getInstance();
		config.initData(activity);
		if (httpClient == null) {
			httpClient = new AsyncHttpClient(true, 0, 0);
		}
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		appContext = activity.getApplicationContext();
		adView = inflater.inflate(R.layout.cc_ad_list_item, null);
		adHolder = new ViewHolder();
		adHolder.image = (ImageView) adView.findViewById(R.id.ad_img);
		adHolder.fromText = (TextView) adView.findViewById(R.id.ad_spon);
		adHolder.messageText = (TextView) adView.findViewById(R.id.ad_title);
		adHolder.timeText = (TextView) adView.findViewById(R.id.ad_text);
		// isStale = 1 marks the ad row's holder, so getView inflates a fresh response row instead
		// of reusing the ad view when the list hands it back as convertView.
		adHolder.isStale = 1;
		// Tagged now, so the shared view also carries its holder when no ad is found for it.
		adView.setTag(adHolder);
	}

	/*
	 * Loading the picture from sdcard
	 */

	public Bitmap loadPicture(String fileName) {

		// Returns the decoded bitmap for fileName in the public Pictures directory, or null when
		// the file is missing, unreadable, empty or not decodable, or when any exception is
		// raised.
		Bitmap iconImage = null;
		try {
			File dir = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			File file = resolveInDir(dir, fileName);
			// DEBUG
			LogConfig.debug(MOD_MSG_INDV_RESP, "CC_Msg_Indv_Resp_Adap", "getPicture: path, filename" + dir.getAbsolutePath() + ", " + fileName);

			// An existing file that is empty or fails to decode falls through to the delete below,
			// so the next call finds no file and takes the not-yet-downloaded branch.
			if (file.isFile() || file.exists() || file.canRead()) {

				if (file.length() > 0) {
					iconImage = BitmapFactory.decodeFile(file
							.getAbsolutePath());

					if (iconImage != null)
						return iconImage;
				}
				file.delete();
			} else {
				// DEBUG
				LogConfig.info(MOD_MSG_INDV_RESP, "CC_Msg_Indv_esp_Adap", "image file has not yet been downloaded");
				return iconImage;
			}

		} catch (Exception e) {
			LogConfig.error(MOD_MSG_INDV_RESP, "CC_Msg_Indv_Resp_Adap", "imageDownload hit exception");
			e.printStackTrace();
		}

		return iconImage;
	}

	/**
	 * Builds dir/name and requires its canonical path to lie under dir's canonical path plus a
	 * separator; a name such as "../x.jpg" resolves outside and raises IOException, which the
	 * callers catch and log.
	 */
	private static File resolveInDir(File dir, String name) throws IOException {
		File file = new File(dir.getAbsolutePath() + "/" + name);
		String base = dir.getCanonicalPath();
		if (!file.getCanonicalPath().startsWith(base + File.separator)) {
			throw new IOException("Invalid file name: " + name);
		}
		return file;
	}

	/**
	 * Starts an asynchronous fetch of a document into the local attachment path and returns at
	 * once; the outcome is only visible later through downloadState.
	 */
	public void downloadFile(final String filename,
			final String serverUrl, final String schoolId) {
		downloadState = 0;

		// DEBUG
		LogConfig.debug(MOD_MSG_INDV_RESP, "CC_Msg_Indv_Resp_Adap", "FileDownload: filename is " + filename + " and URL is "
				+ serverUrl);

		try {

			// buildAttachmentPath can throw IOException, which the outer catch logs; downloadState
			// then stays 0 and the polling thread waits out its full limit.
			String localDocUrl = AppSession.buildAttachmentPath(false, filename, null);
			final File file = new File(localDocUrl);
			// The empty target file is created before the request so the response handler has a
			// file to write into.
			file.createNewFile();

			// For school "S1" and file "a.pdf" this yields serverUrl followed by "S1/doc/a.pdf".
			String url = serverUrl + schoolId + "/doc/" + filename;
			// The whole URL, including its slashes, is form-encoded with URLEncoder before it is
			// passed to httpClient.get.
			String encodedUrl = URLEncoder.encode(url, "UTF-8");
			httpClient.get(encodedUrl,
					new FileAsyncHttpResponseHandler(file) {
						@Override
						public void onSuccess(int statusCode,
								Header[] headers, File file) {
							// File. Continue the process.
							downloadState = 1;
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, Throwable e,
								File response) {
							// A 404 shows the string resource through CC_Main.appContext; any
							// other status shows a generic toast through the activity.
							if (statusCode == 404) {
								Toast.makeText(CC_Main.appContext,
										R.string.ccl_file_not_found,
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(activity,
										"Download failed",
										Toast.LENGTH_SHORT).show();
							}

							LogConfig.error(MOD_MSG_INDV_RESP, "CC_Msg_Indv_Resp_Adap", "Get Failure: HTTP Status Code " + statusCode);
							// Removes the partly written or empty target, so a later existence
							// check does not treat it as downloaded.
							response.delete();
							
						}

						@Override
						public void onRetry(int progress) {

						}

						@Override
						public void onFinish() {
							// onFinish runs after onSuccess or onFailure, so a success keeps 1
							// while a failure turns the still-0 state into 3, ending the polling
							// loop early.
							if (downloadState == 0)
								downloadState = 3;
						}

						@Override
						public void onStart() {
						}

					});
		} catch (Exception e) {
			LogConfig.error(MOD_MSG_INDV_RESP, "CC_Msg_Indv_Resp_Adap", "file Download hit exception");
			e.printStackTrace();
		}

	}

	/*
	 * To download the picture from the Server
	 */

	public void downloadPicture(final String filename,
			final String serverUrl, final String schoolId) {
		// Mirrors downloadFile for full-size pictures, but writes into the Pictures directory and
		// uses the "/full/" path segment.
		downloadState = 0;
		// DEBUG
		LogConfig.debug(MOD_MSG_INDV_RESP,  "CC_Msg_Resp_Adap", "Picturedownload: filename is " + filename + " and Picturedownload: URL is " + serverUrl);
		// END_DEBUG
		try {
			File dir = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			final File file = resolveInDir(dir, filename);
			// When the file already exists, it is decoded and the result discarded, no request is
			// made, and downloadState stays 0.
			if (file.exists()) {
				BitmapFactory.decodeFile(file.getAbsolutePath());
			} else {
				file.createNewFile();

				String url = serverUrl + schoolId + "/full/" + filename;
				String encodedUrl = URLEncoder.encode(url, "UTF-8");

				httpClient.get(encodedUrl,
						new FileAsyncHttpResponseHandler(file) {
							@Override
							public void onSuccess(int statusCode,
									Header[] headers, File file) {
								// After the full picture arrives, config.deleteThumbnail receives
								// the downloaded file.
								config.deleteThumbnail(file);
								downloadState = 1;
							}

							@Override
							public void onFailure(
									int statusCode,
									Header[] headers,
									Throwable arg2,
									File response) {
								if (statusCode == 404) {
									Toast.makeText(CC_Main.appContext,
											R.string.ccl_file_not_found,
											Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(
											activity,
											"Download failed",
											Toast.LENGTH_SHORT)
											.show();
								}
								LogConfig.error(MOD_MSG_INDV_RESP, "CC_Msg_Resp_Adap", "Get Failure: HTTP Status Code " + statusCode);
								response.delete();
								
							}

							@Override
							public void onRetry(int progress) {

							}

							@Override
							public void onFinish() {
								if (downloadState == 0)
									downloadState = 3;
							}

							@Override
							public void onStart() {

							}

						});
			}
		} catch (Exception e) {
			LogConfig.error(MOD_MSG_INDV_RESP, "CC_Msg_Resp_Adap", "imageDownload hit exception");
			e.printStackTrace();
		}
	}

	/**
	 * An empty list still reports one row, so getView can show the "no messages" placeholder.
	 */
	public int getCount() {
		if (messages.size() <= 0)
			return 1;
		return messages.size();
	}

	/**
	 * Returns the position itself rather than the message; callers index messages directly.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Picks one of three row kinds: the shared ad view for "ads" threads, a response row for other
	 * threads, or the placeholder when the list is empty. It also updates courseId and the
	 * responseHolder field as side effects.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		if (messages.size() > 0) {
			currentMessage = null;
			currentMessage = (MessageThread) messages.get(position);
			database = DataStore.getInstance(activity);
			// "ads" is the name of a placeholder thread; any other name is looked up as a
			// MessageRecord key.
			if (currentMessage.getName().equals("ads")) {
				vi = adView;
				// Get the ad to display
				AdItem ad = config.getAdForSchool(courseId);
				// With no ad available, the shared ad view is returned unchanged, still showing
				// whatever it was last filled with.
				if (ad != null) {
					// okay, check if this ad is of retry level.
					if (ad.getLevel() == AppSession.retryLevel) {
						database.incrementAdRunCount(ad.getId());
					}
					// The ad id is kept on the placeholder message through setPages.
					currentMessage.setPages(ad.getId());
					adHolder.fromText.setText(appContext.getResources().getText(R.string.ad_spon_text));
					// The ad image is read from the app's private files directory. When it
					// decodes, the texts are cleared and the image is stretched to fill; otherwise
					// the title and text are shown instead.
					Bitmap bmp = BitmapFactory.decodeFile(new File(appContext.getFilesDir(),  ad.getImageFile()).getAbsolutePath());
					if (bmp != null) {
						adHolder.messageText.setText(null);
						adHolder.timeText.setText(null);
						adHolder.image.setImageBitmap(bmp);
						adHolder.image.setMinimumHeight(AppSession.listSize);
						adHolder.image.setScaleType(ImageView.ScaleType.FIT_XY);
						adHolder.image.setVisibility(View.VISIBLE);
					} else {
						adHolder.image.setImageBitmap(null);
						adHolder.messageText.setText(ad.getTitle());
						adHolder.timeText.setText(ad.getText());
					}
					vi.setBackgroundColor(appContext.getResources().getColor(R.color.app_background));
					vi.setTag(adHolder);
					// add a click listener
					vi.setOnClickListener(new PositionClickListener(position));
				}
			} else {
				// A null convertView gets a new row and holder; a recycled one reuses the holder
				// stored in its tag.
				if (vi == null) {
					vi = inflater.inflate(R.layout.cc_msg_indv_response_item,
							null);

					responseHolder = new ViewHolder();
					responseHolder.isStale = 0;
					responseHolder.messageText = (TextView) vi
							.findViewById(R.id.msg_resp);
					responseHolder.timeText = (TextView) vi
							.findViewById(R.id.rtimestp);
					responseHolder.fromText = (TextView) vi
							.findViewById(R.id.msgfrom);
					responseHolder.statusText = (TextView) vi
							.findViewById(R.id.status);
					responseHolder.image = (ImageView) vi
							.findViewById(R.id.msg_resp_img);
					responseHolder.filenameText = (TextView) vi
							.findViewById(R.id.msg_indv_rsp_filename);
					vi.setTag(responseHolder);
				} else {
					this.responseHolder = (ViewHolder) vi.getTag();
				}
				// A recycled view whose holder has isStale = 1 is the shared ad view, so a new
				// response row is inflated rather than overwriting the ad.
				if (responseHolder.isStale == 1) {
					vi = inflater.inflate(R.layout.cc_msg_indv_response_item,
							null);

					responseHolder = new ViewHolder();
					responseHolder.isStale = 0;
					responseHolder.messageText = (TextView) vi
							.findViewById(R.id.msg_resp);
					responseHolder.timeText = (TextView) vi
							.findViewById(R.id.rtimestp);
					responseHolder.fromText = (TextView) vi
							.findViewById(R.id.msgfrom);
					responseHolder.statusText = (TextView) vi
							.findViewById(R.id.status);
					responseHolder.image = (ImageView) vi
							.findViewById(R.id.msg_resp_img);
					responseHolder.filenameText = (TextView) vi
							.findViewById(R.id.msg_indv_rsp_filename);
					vi.setTag(responseHolder);

				}
				// Setting all the values
				responseHolder.messageText.setText(null);
				responseHolder.filenameText.setText(null);
				responseHolder.image.setScaleType(ImageView.ScaleType.FIT_START);
				responseHolder.image.setAdjustViewBounds(false);
				// A recycled row's image may still hold another message's click listener and tag.
				responseHolder.image.setOnClickListener(null);
				responseHolder.image.setClickable(false);
				responseHolder.image.setTag(null);
				currentMessage = (MessageThread) messages.get(position);
				String name = currentMessage.getName();
				responseHolder.message = currentMessage;
				database = DataStore.getInstance(activity);
				MessageRecord thisRecord = database.getMessage(name);
				// courseId is taken from the first response row bound and then kept; ad rows bound
				// before that pass null to getAdForSchool.
				if (courseId == null) {
					courseId = thisRecord.getKey();
				}
				// Determine if the sender of this message should be shown or not.
				int thisFlags = thisRecord.getFlags();
				// recallFlag is either 0 or 0x800; the status line below tests it against 0x800.
				int recallFlag = (thisFlags & 0x800);
				MessageRecord sPerson = database.getMessage(thisRecord.getSender());
				// The sender's own record is looked up by thisRecord.getSender(); its 0x100 bit
				// decides whether the "From" line is blanked.
				int snFlag = sPerson.getFlags() & 0x100;
				// Rows whose record sender equals the current user key get the self background
				// selector, and all others get the other selector.
				boolean isOwnMessage = thisRecord.category.equals(config.getUserKey());
				vi.setBackgroundResource(isOwnMessage? R.drawable.msglist_row_self_selector: R.drawable.msglist_row_other_selector);
				// Determine the file attached to this response or the status
				String fName = thisRecord.getFileName();
				// A non-empty file name means an attachment row. Otherwise the subject is shown as
				// plain text.
				if (fName != null && !fName.equals("")) { // text or attachment:
					// assume text field empty
					responseHolder.messageText.setText("");

					// Bit 0x200 gates the document-icon handling; image files skip it and are
					// handled further down.
					if ((thisRecord.getFlags() & 0x200) > 0) {
						// attachment goes with thumbnail
						boolean bImage = AppSession.isImageFile(fName);
						// Do not set the icon if this is an image attachment.
						if (!bImage) {
							// Not an image. just do a doc icon
							try {
								String fUri = AppSession.buildAttachmentPath(bImage,
										fName, null);
								File aFile = new File(fUri);
								// Show the file extension
								int pos = fName.indexOf(".");
								// The extension is everything after the first dot, so
								// "notes.final.pdf" shows "final.pdf".
								if (pos != -1) {
									responseHolder.filenameText.setText(fName
											.substring(pos + 1));
								}
								// Do we have this file downloaded?
								if (!aFile.exists() || aFile.length() == 0) {
									// We don't have the file yet. add a file download
									// handler
									responseHolder.image
											.setImageResource(R.drawable.doc_dnload);
								} else {
									responseHolder.image
											.setImageResource(R.drawable.doc_local);
									// Marking a downloaded document hidden keeps the download
									// listener below from being attached; the hidden state also
									// routes later clicks to openAttachment.
									currentMessage.hide();

								}
							} catch (IOException e1) {
							}
							
							if (!currentMessage.isHidden()) {
								Log.v("CC_Indv_Msg_Rsp_Adap",
										"Getview: Adding doc listener since file not downloaded. Filename: "
												+ fName);
								responseHolder.image.setTag(currentMessage);
								responseHolder.image.setLongClickable(true);
								// add a onclick listener
								responseHolder.image
										.setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {
												// The message comes from the image view's tag, not
												// from the position, because the tag was set when
												// this row was bound.
												pendingMessage = (MessageThread) v
														.getTag();
												if (!pendingMessage.isHidden()) {
													String n = pendingMessage.getName();
													MessageRecord r = database.getMessage(n);
													fileName = r.getFileName();
													groupId = r.getKey();
													recipient = database.getSchool(groupId);
													serverUrl = recipient.getServerUrl();
													progressDialog.show();
													downloadFile(fileName,
															serverUrl, groupId);
													// Polls downloadState every 2 seconds for at most 30
													// rounds, about 60 seconds. If the state is still 0
													// after that, result is 0, and only the failure log
													// runs.
													new Thread(new Runnable() {
														public void run() {
															// Looper.prepare lets this worker thread create
															// Handlers that need a Looper.
															Looper.prepare();
															int counter = 0;
															while (downloadState == 0
																	&& counter < 30) {
																counter++;
																try {
																	LogConfig.debug(MOD_MSG_LIST,  
																		"CC_Indv_Msg_Resp_Adap",
																		"Waiting for Document to download");
																	Thread.sleep(2000);
																} catch (InterruptedException e) {
																	e.printStackTrace();
																}
															}
															int result = downloadState;
															// Dismissed on every outcome, including a timeout,
															// before the result is checked.
															progressDialog.dismiss();
															if (result == 1) {
																LogConfig.debug(MOD_MSG_LIST, 
																	"CC_Indv_Msg_Resp_Adap", 
																	"File has been downloaded successfully");
																activity.runOnUiThread(new Runnable(){
																	@Override
																	public void run() {
																		try {
																			// if the file exists, update the GUI
																			String fUri = AppSession.buildAttachmentPath(false, fileName, null);
																			final File aFile = new File(fUri);
																			if (aFile.exists()) {
																				// responseHolder holds whichever row getView bound
																				// most recently when this runnable runs.
																				responseHolder.image.setImageResource(R.drawable.doc_local);
																				int pos = fileName.indexOf(".");
																				if (pos != -1) {
																					responseHolder.filenameText.setText(fileName.substring(pos + 1));
																				}
																				pendingMessage.hide();
																				String n = pendingMessage.getName();
																				MessageRecord r = database.getMessage(n);
																				// Bit 1 marks an unread response. Clearing it
																				// decrements the sender's counter, so a status of 3
																				// becomes 2 and stored as num_unread_responses, and
																				// 0 stays 0.
																				if ((r.getFlags() & 1) > 0) {
																					database.clearMessageFlag(n, 1);
																					int numUnread = database.getMessage(r.getSender()).status;
																					if (numUnread > 0) {
																						numUnread--;
																						database.updateMessageInt(r.getSender(), "num_unread_responses", numUnread);
																					}
																				}
																				Toast.makeText(
																					activity,
																					"File downloaded, long press to view",
																					Toast.LENGTH_SHORT).show();
																				// Rebinding the list makes getView see the local
																				// file and swap in the doc_local icon.
																				notifyDataSetChanged();
																			}
																		} catch (IOException e) {
																			progressDialog.dismiss();
																			LogConfig.debug(MOD_MSG_LIST, 
																				"CC_Indv_Msg_Resp_Adap", 
																				"Downloaded File could not be saved");
																		}
																	}
																});
															}
															else {
																LogConfig.debug(MOD_MSG_LIST, 
																	"CC_Indv_Msg_Resp_Adap", 
																	"File has not been downloaded successfully");
															}
														}
													}).start();
												} else {
													// Launch other app
													((CC_Indv_Msg_Response) activity)
															.openAttachment(pendingMessage
																	.getName());
												}
											}
										});

							}
						}

					} // end check to see if an attachment is there

					// Image attachments show the full picture if it is stored locally, else the
					// thumbnail, else a download placeholder icon.
					if (AppSession.isImageFile(fName)) {
						// If this is a thumbnail, check if the actual picture
						// exists; download if not.
						Bitmap fullImage = loadPicture(fName);
						if (fullImage == null) {
							// Thumbnails share the name with a "T" prefix, so "p.jpg" looks for
							// "Tp.jpg".
							String thName = "T" + fName;
							Bitmap thumbImage = loadPicture(thName);
							if (thumbImage == null) {
								responseHolder.image
										.setImageResource(R.drawable.dnload_image);
							} else {
								responseHolder.image.setImageBitmap(thumbImage);
								responseHolder.image.setVisibility(View.VISIBLE);
							}
							// Then set the listener to download the actual
							// picture

							Log.v("CC_Ind_Msg_Rsp_Adap", "Getview: Adding listener since file not downloaded. Filename: "
									+ thName);

							responseHolder.image.setTag(currentMessage);
							responseHolder.image.setLongClickable(true);

							// add a Click listener
							responseHolder.image
									.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											pendingMessage = (MessageThread) v
													.getTag();

											// Only a thread whose getCount is 0 starts a load or
											// download here; any other count falls through to
											// openAttachment.
											if (pendingMessage.getCount() == 0) {
												// If no views have been made on
												// a picture.
												String n = pendingMessage.getName();
												MessageRecord r = database.getMessage(n);
												fileName = r.getFileName();
												groupId = r.getKey();
												recipient = database.getSchool(groupId);
												serverUrl = recipient.getServerUrl();

												boolean bImage = AppSession.isImageFile(fileName);

												if (bImage
														&& pendingMessage
																.getCount() == 0) {
													// A picture already on disk is shown at once; a
													// missing one is fetched through downloadPicture and
													// the polling thread.
													Bitmap thisPicture = loadPicture(fileName);
													if (thisPicture == null
															|| thisPicture
																	.equals("")) {
														// Call the Download
														// picture function
														progressDialog.show();
														downloadPicture(fileName,
																serverUrl, groupId);
														
														new Thread(
																new Runnable() {
																	public void run() {
																		Looper.prepare();
																		int counter = 0;
																		while (downloadState == 0
																				&& counter < 30) {
																			counter++;
																			try {
																				LogConfig.debug(MOD_TCH_MSG_RESP, "CC_Ind_Msg_Resp_Adap", "Waiting for picture to download");
																				Thread.sleep(2000);
																			} catch (InterruptedException e) {
																				e.printStackTrace();
																			}
																		}
																		int result = downloadState;
																		progressDialog.dismiss();
																		if (result == 1) {
																			LogConfig.debug(MOD_TCH_MSG_RESP, "CC_Ind_Msg_Resp_Adap", "File has been downloaded successfully");
																			// The picture is decoded again from disk on the
																			// worker thread, and only a non-null result is
																			// posted to the UI thread.
																			pictureBitmap = loadPicture(fileName);
																			if (pictureBitmap != null
																					&& !pictureBitmap.equals("")) {
																				activity.runOnUiThread(new Runnable() {
																					public void run() {
																						pendingMessage
																								.setBitmap(pictureBitmap);
																						pendingMessage
																								.markOne();
																						responseHolder.image
																								.setImageBitmap(pictureBitmap);
																						responseHolder.image
																								.setVisibility(View.VISIBLE);
																						String n = pendingMessage
																								.getName();
																						MessageRecord r = database
																								.getMessage(n);
																						if ((r.getFlags() & 1) > 0) {
																							database.clearMessageFlag(
																									n,
																									1);
																							int numUnread = database.getMessage(
																									r.getSender()).status;
																							if (numUnread > 0) {
																								numUnread--;
																								database.updateMessageInt(
																										r.getSender(),
																										"num_unread_responses",
																										numUnread);
																							}
																						}
																						notifyDataSetChanged();
																					}
																				});
																			} else
																				LogConfig.error(MOD_TCH_MSG_RESP, "CC_Ind_Msg_Resp_Adap", "File downloaded but NOT OK");
																		} else {
																			LogConfig.debug(MOD_TCH_MSG_RESP, "CC_Indv_Msg_Rsp_Adap", "File has not been downloaded successfully");
																		}
																	}
																}).start();
													} else {
														// The picture is already stored locally
														pendingMessage.setBitmap(thisPicture);
														// The locally stored picture path updates the row
														// synchronously, so no polling thread is started.
														pendingMessage.markOne();
														responseHolder.image.setImageBitmap(thisPicture);
														responseHolder.image.setVisibility(View.VISIBLE);
														notifyDataSetChanged();
													}
													// Returning here keeps the click from also reaching
													// openAttachment below.
													return;
												}

											}
											// Launch other app
											((CC_Indv_Msg_Response) activity)
													.openAttachment(pendingMessage
															.getName());

										}
									});
						} else {
							// The full-size image is available locally.
							currentMessage.markOne();

							// The full image is shown centred with bounds adjusted, unlike
							// thumbnails, which keep FIT_START.
							responseHolder.image.setImageBitmap(fullImage);
							responseHolder.image.setAdjustViewBounds(true);
							responseHolder.image
									.setScaleType(ImageView.ScaleType.FIT_CENTER);

							responseHolder.image.setVisibility(View.VISIBLE);
						}
					}

				} else { // No attachment and valid message
					// set the message text to bold if it is unread.
					TextView msgTextView = responseHolder.messageText;
					// Bit 1 on the record renders the subject bold, and PositionClickListener
					// resets it to normal once the row is clicked.
					if ((thisFlags & 1) != 0 ) {
						msgTextView.setTypeface(Typeface.DEFAULT_BOLD);
					} else {
						msgTextView.setTypeface(Typeface.DEFAULT);
					}
					responseHolder.messageText.setText(currentMessage
							.getSubject());
					responseHolder.image.setImageBitmap(null);
				}
				// update status
				if ((thisRecord.getFlags() & 0x10) > 0) {
					// Bit 0x10 on the record shows "Pending" in place of the owner text.
					responseHolder.timeText.setText("Pending");
				} else {
					responseHolder.timeText.setText(currentMessage.getOwner());
				}
				
				// update from
				TextView textView = responseHolder.fromText;
				// A set 0x100 bit on the sender's record blanks the "From" line.
				if (snFlag > 0) {
					textView.setText("");
				} else {
					textView.setText("From: " + currentMessage.getPhotoUrl());
				}
				textView = responseHolder.statusText;
				// Bit 0x800 shows "Recalled message" in red; every other row reads "Private
				// response" in the default colour.
				if (recallFlag == 0x800) {
					responseHolder.statusText.setText("Recalled message");
					textView.setTextColor(Color.RED);
				} else {
					responseHolder.statusText.setText("Private response");
					textView.setTextColor(AppSession.defaultColor);
				}
				// add a onclick listener
				vi.setOnClickListener(new PositionClickListener(position));

				vi.setLongClickable(true);
			}
		} else {
			// Placeholder row for an empty list, always freshly inflated, with only the message
			// text set.
			vi = inflater.inflate(R.layout.cc_msg_indv_response_item, null);
			responseHolder = new ViewHolder();
			responseHolder.isStale = 0;
			responseHolder.messageText = (TextView) vi
					.findViewById(R.id.msg_resp);
			responseHolder.timeText = (TextView) vi.findViewById(R.id.rtimestp);
			responseHolder.fromText = (TextView) vi.findViewById(R.id.msgfrom);

			responseHolder.statusText = (TextView) vi.findViewById(R.id.status);

			responseHolder.image = (ImageView) vi.findViewById(R.id.msg_resp_img);
			responseHolder.filenameText = (TextView) vi
					.findViewById(R.id.msg_indv_rsp_filename);
			vi.setTag(responseHolder);
			responseHolder.messageText.setText("There are no messages to display");
			responseHolder.timeText.setText(null);
			responseHolder.statusText.setText(null);
			responseHolder.fromText.setText(null);
			responseHolder.image.setImageBitmap(null);
		}

		return vi;
	}

	/**
	 * Holds the row position fixed at bind time, so a click refers to that index in messages when
	 * the list is read again.
	 */
	private class PositionClickListener implements View.OnClickListener {
		private int position;

		PositionClickListener(int position) {
			this.position = position;
		}

		public void onClick(View v) {
			clickedHolder = (ViewHolder) v.getTag();
			clickedMessage = (MessageThread) messages.get(position);
			database = DataStore.getInstance(activity);
			String n = clickedMessage.getName();
			// Ads at AppSession.pendingLevel are deleted when clicked. The activity is told about the
			// click in every case.
			if (n.equals("ads")) {
				// The ad id was stored on the placeholder thread with setPages in getView and is
				// read back here through getPages.
				AdItem ad = database.getAd(clickedMessage.getPages());
				// Ads at AppSession.pendingLevel get their run count raised on click, while
				// getView raises it for retryLevel ads on each bind.
				if (ad.getLevel() == AppSession.pendingLevel) {
					database.incrementAdRunCount(ad.getId());
				}
				
			} else {
				MessageRecord r = database.getMessage(n);
				fileName = r.getFileName();
				groupId = r.getKey();
				recipient = database.getSchool(groupId);
				serverUrl = recipient.getServerUrl();
				// make the message as read
				if (fileName == null || fileName.equals("")) {
					// Only rows without an attachment are marked read here; attachment rows are
					// marked read after a successful download.
					if ((r.getFlags() & 1) > 0) {
						database.clearMessageFlag(n, 1);
						int numUnread = database.getMessage(r.getSender()).status;
						if (numUnread > 0) {
							numUnread--;
							database.updateMessageInt(r.getSender(), "num_unread_responses", numUnread);
						}
					}
					// clickedHolder comes from the clicked view's tag, so the typeface change
					// applies to that row.
					clickedHolder.messageText.setTypeface(Typeface.DEFAULT);
				}

			}
			((CC_Indv_Msg_Response) activity).onResponseClicked(position);
		}
	}

	// ViewHolder class
	public static class ViewHolder {
		public TextView messageText;
		public TextView timeText;
		public TextView fromText;
		public ImageView image;
		/**
		 * 1 only on the ad row's holder and 0 on response holders; getView checks it before
		 * reusing a recycled view.
		 */
		public int isStale;
		public TextView filenameText;
		public TextView statusText;
		/**
		 * The thread this row was last bound to.
		 */
		public MessageThread message;
	}

	/**
	 * Rows and images use their own listeners, so this adapter-level handler does nothing.
	 */
	@Override
	public void onClick(View arg0) {

	}

	/**
	 * Holder of the row most recently bound by getView; the download runnables also write through
	 * this field.
	 */
	ViewHolder responseHolder;
}
