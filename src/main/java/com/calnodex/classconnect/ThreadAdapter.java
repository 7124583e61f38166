/*
 * Builds the rows of a message list, where each ListItem becomes either a sponsored ad row or a
 * message row read from DataStore. Message rows take their sender line, background, status text
 * and title style from the MessageRecord flags. Document and picture attachments show an icon or
 * picture; tapping one that is not yet local starts an AsyncHttpClient download into a local file.
 * The HTTP callbacks report through the shared downloadStatus field, while a worker thread polls
 * it every two seconds and then, on the UI thread, marks the item, clears its unread bit, lowers
 * the group's unread count and refreshes the list. The per-download fields (fileName, sessionKey,
 * baseUrl, pendingItem, downloadStatus) are single slots, so a second download started before the
 * first ends overwrites them.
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

@SuppressWarnings("deprecation")
public class ThreadAdapter extends BaseAdapter implements OnClickListener {

	/**
	 * Used for the progress dialog, toasts, runOnUiThread and, cast to CC_Msg_List, for
	 * openResponses and openItem.
	 */
	private Activity activity;
	/**
	 * Raw list of ListItem objects indexed by row position; when it is empty the adapter shows one
	 * placeholder row.
	 */
	private ArrayList items;
	/**
	 * Static, so it is reassigned by each constructor call and shared by every adapter instance.
	 */
	private static LayoutInflater inflater = null;

	/**
	 * The item getView is currently binding; it is overwritten on each call.
	 */
	ListItem currentItem = null;
	private Context context;
	/**
	 * Refetched with DataStore.getInstance in getView and in row clicks before each use.
	 */
	DataStore db;

	/**
	 * Null on each new instance, so the constructor always creates one client per adapter.
	 */
	private AsyncHttpClient asyncClient = null;

	School server;

	/**
	 * 0 while a download is pending, 1 after onSuccess, 3 when onFinish ran without a success;
	 * reset to 0 at the start of each download and read by the polling thread.
	 */
	int downloadStatus = 0;
	ListItem clickedItem = null;
	/**
	 * fileName, sessionKey, server and baseUrl are filled from the tapped message before a
	 * download and read again when the polling thread finishes.
	 */
	String fileName = null;
	ProgressDialog progressDialog;
	/**
	 * One ad view inflated in the constructor and returned for every "ads" row.
	 */
	View adView;
	ViewHolder adHolder;
	/**
	 * Holder of the last row getView built or reused; the picture-download completion writes its
	 * bitmap into this holder's image view.
	 */
	ViewHolder holder;
	/**
	 * Holder taken from the clicked row's tag by RowClickListener.
	 */
	ViewHolder selectedHolder;

	/**
	 * Key of the first rendered message, passed to getAdForSchool when an ad row is bound.
	 */
	String adId = null;
	/**
	 * Starts at 30; replaced with getSchoolType for the first rendered message and compared in
	 * getView and row clicks.
	 */
	int schoolType = 30;

	/**
	 * Item whose attachment tap is being handled; read by the download completion code.
	 */
	ListItem pendingItem = null;

	String sessionKey = null;

	String baseUrl = null;

	/**
	 * Bitmap decoded on the polling thread and handed to the UI thread runnable.
	 */
	Bitmap pendingBitmap = null;

	/**
	 * Group id whose unread count is lowered when a message is marked read.
	 */
	String threadId = null;

	/**
	 * AppSession singleton, initialised with the activity before any row is bound.
	 */
	AppSession settings;

	public ThreadAdapter(Activity a, ArrayList d,
			Resources resLocal) {
		activity = a;
		items = d;
		context = activity.getApplicationContext();
		// Created once and reused by every download; shown on tap and dismissed by the polling
		// thread.
		progressDialog = new ProgressDialog(activity); 
		progressDialog.setMessage("Downloading the file...");
		settings = AppSession.getInstance();
		settings.initData(activity);
		if(asyncClient == null) {
			asyncClient = new AsyncHttpClient(true, 0, 0);
		}
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Built once here rather than in getView, so all ad rows share this single view and
		// holder.
		adView = inflater.inflate(R.layout.cc_ad_list_item, null);
		adHolder = new ViewHolder();
		adHolder.image = (ImageView) adView.findViewById(R.id.ad_img);
		adHolder.sentFrom = (TextView) adView
				.findViewById(R.id.ad_spon);
		adHolder.thread = (TextView) adView
				.findViewById(R.id.ad_title);
		adHolder.totalResponses = (TextView) adView
				.findViewById(R.id.ad_text);
		// viewType 1 lets getView recognise the ad view when it comes back as a recycled
		// convertView.
		adHolder.viewType = 1;
		// Tagged now, so the shared view also carries its holder when no ad is found for it.
		adView.setTag(adHolder);
	}

	/**
	 * Caches a row's child views so rebinding skips findViewById; viewType is 0 for message rows
	 * and 1 for the ad row.
	 */
	public static class ViewHolder {
		public TextView sentFrom;
		public TextView thread;
		public TextView status;
		public TextView totalResponses;
		public TextView unreadResponses;
		public TextView timestamp;
		public ImageView image;
		public TextView filename;
		public ListItem item;
		public int viewType;

	}

	/**
	 * Returns the decoded picture for filename from the public Pictures directory, or null when
	 * the name escapes that folder, the file is missing, empty or undecodable, or any exception
	 * occurs. Empty and undecodable files are deleted, so a later tap downloads them again.
	 */
	public Bitmap loadPicture(String filename) {

		Bitmap bitmapPicture = null;
		File image = null;
		try {
			// Get the public pictures directory.
			File dir = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

			image = new File(dir.getAbsolutePath() + "/" + filename);
			if (!isInsideFolder(dir, image)) {
				LogConfig.error(LogConfig.Module.MOD_MSG_LIST,
						"CC_Msg_List_Adap",
						"getPicture: file name points outside the pictures folder: "
								+ filename);
				return null;
			}
			LogConfig.debug(LogConfig.Module.MOD_MSG_LIST,
					"CC_Msg_List_Adap",
					"getPicture: path, filename"
							+ dir.getAbsolutePath() + ", "
							+ filename);

			// The block is entered when any one of the three checks passes.
			if (image.isFile() || image.exists() || image.canRead()) {

				// A zero-length file, such as the empty file downloadPicture creates before
				// fetching, is deleted and yields null.
				if (image.length() > 0) {
					bitmapPicture = BitmapFactory.decodeFile(image
							.getAbsolutePath());

					// A file that BitmapFactory cannot decode is deleted so the next tap fetches
					// it afresh.
					if (bitmapPicture == null) {
						image.delete();
						return null;
					}
				} else {
					image.delete();
					bitmapPicture = null;
				}
			} else {
				LogConfig.warn(LogConfig.Module.MOD_MSG_LIST,
						"CC_Msg_List_Adap",
						"image file has not yet been downloaded");
			}
		} catch (Exception e) {
			LogConfig.error(LogConfig.Module.MOD_MSG_LIST,
					"CC_Msg_List_Adap",
					"imageDownload hit exception");
			e.printStackTrace();

		}
		return bitmapPicture;

	}

	/**
	 * Starts an asynchronous fetch of a document attachment into the attachment path and returns
	 * at once; the outcome arrives only through downloadStatus, which the caller must poll.
	 */
	public void downloadFile(String filename, String baseUrl, String key) {

		/*
		 * Reset status
		 */
		downloadStatus = 0;
		LogConfig.debug(LogConfig.Module.MOD_MSG_LIST,
				"CC_Msg_List_Adap",
				"FileDownload: filename is " + filename
						+ " and URL is " + baseUrl);

		try {

			File file = null;

			String fullPath = AppSession.buildAttachmentPath(false, filename, null);

			file = new File(fullPath);
			// The folder comes from the bare file name, so a file name carrying its own directory
			// parts is checked against the plain attachment folder. If there is no parent, the
			// containment check is skipped.
			File folder = new File(AppSession.buildAttachmentPath(false,
					new File(filename).getName(), null)).getParentFile();
			if (folder != null && !isInsideFolder(folder, file)) {
				LogConfig.error(LogConfig.Module.MOD_MSG_LIST,
						"CC_Msg_List_Adap",
						"FileDownload: file name points outside the attachment folder: "
								+ filename);
				return;
			}
			// The empty target file is created before the fetch; getView treats a zero-length file
			// as not yet downloaded.
			if (!file.exists()) {
				file.createNewFile();
			}
						

			// The URL string is baseUrl + key + "/doc/" + filename, e.g. base "B", key "K", name
			// "a.pdf" gives "BK/doc/a.pdf", and the whole string is then URL-encoded.
			String fullUrl = URLEncoder.encode(baseUrl + key
					+ "/doc/" + filename, "UTF-8");

			asyncClient.get(fullUrl,
					new FileAsyncHttpResponseHandler(file) {

						@Override
						public void onStart() {
						}

						@Override
						public void onFinish() {
							// onFinish follows onSuccess or onFailure, so a 1 set by onSuccess is
							// kept and anything else becomes 3, which ends the polling loop early.
							if (downloadStatus == 0) {
								downloadStatus = 3;
							}
						}

						@Override
						public void onFailure(
								int statusCode,
								Header[] headers, Throwable throwable,
								File errorResponse) {
							// called when the download fails
							if (statusCode == 404) {
								// A 404 shows the not-found string resource; any other status
								// shows the generic message.
								Toast.makeText(CC_Main.appContext,
										R.string.ccl_file_not_found,
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(activity,
										"Download failed",
										Toast.LENGTH_SHORT).show();
							}

							LogConfig.error(LogConfig.Module.MOD_MSG_LIST,
									"CC_Msg_List_Adap",
									"Get Failure: HTTP Status Code " + statusCode);

							// Deleting the partial file makes the row show the download icon again
							// on the next bind.
							errorResponse.delete();
						}

						@Override
						public void onRetry(
								int statusCode) {

						}

						@Override
						public void onSuccess(
								int statusCode,
								Header[] headers, File file) {
							/*
							 * Set status to 1
							 */
							downloadStatus = 1;

						}

					});
		} catch (Exception e) {
			LogConfig.error(LogConfig.Module.MOD_MSG_LIST,
					"CC_Msg_List_Adap",
					"file Download hit exception");
			e.printStackTrace();
		}
	}

	/**
	 * Fetches a full-size picture into the public Pictures directory unless a file with that name
	 * already exists; like downloadFile, it reports only through downloadStatus.
	 */
	public void downloadPicture(String filename, String baseUrl, String key) {

		/*
		 * Reset status
		 */
		downloadStatus = 0;
		LogConfig.debug(LogConfig.Module.MOD_MSG_LIST,
				"CC_Msg_List_Adap",
				"Picturedownload: filename is " + filename
						+ " and Picturedownload: URL is " + baseUrl);

		try {

			File image = null;
			// Get the public pictures directory.
			File dir = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

			image = new File(dir.getAbsolutePath() + "/" + filename);
			if (!isInsideFolder(dir, image)) {
				LogConfig.error(LogConfig.Module.MOD_MSG_LIST,
						"CC_Msg_List_Adap",
						"Picturedownload: file name points outside the pictures folder: "
								+ filename);
				return;
			}

			// When the file already exists nothing is fetched and downloadStatus stays 0.
			if (image.exists()) {

				@SuppressWarnings("unused")
				Bitmap bitmapPicture = BitmapFactory.decodeFile(image
						.getAbsolutePath());

			} else {
				// The empty file is created before the request starts, so loadPicture may find it
				// at zero length while the fetch is still running.
				image.createNewFile();

				// Pictures use the "/full/" path segment, where documents use "/doc/".
				String fullUrl = URLEncoder.encode(baseUrl + key
						+ "/full/" + filename, "UTF-8");

				asyncClient.get(fullUrl,
						new FileAsyncHttpResponseHandler(image) {

							@Override
							public void onStart() {
							}

							@Override
							public void onFinish() {
								if (downloadStatus == 0) {
									downloadStatus = 3;
								}
							}

							@Override
							public void onFailure(
									int statusCode,
									Header[] headers, Throwable throwable,
									File errorResponse) {
								// called when the download fails
								if (statusCode == 404) {
									Toast.makeText(CC_Main.appContext,
											R.string.ccl_file_not_found,
											Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(activity,
											"Download failed",
											Toast.LENGTH_SHORT).show();
								}

								LogConfig.error(LogConfig.Module.MOD_MSG_LIST,
										"CC_Msg_List_Adap",
										"Get Failure: HTTP Status Code "
												+ statusCode);

								errorResponse.delete();
							}

							@Override
							public void onRetry(
									int statusCode) {

							}

							@Override
							public void onSuccess(
									int statusCode,
									Header[] headers, File file) {
								/*
								 * Set status to 1
								 */
								settings.deleteThumbnail(file);
								downloadStatus = 1;

							}

						});

			}

		} catch (Exception e) {
			LogConfig.error(LogConfig.Module.MOD_MSG_LIST,
					"CC_Msg_List_Adap",
					"imageDownload hit exception");
			e.printStackTrace();

		}

	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. Adding the
	 * trailing separator keeps a sibling such as "/a/pics2/x" from matching the folder "/a/pics";
	 * "/a/pics/../x" becomes "/a/x" and is rejected.
	 */
	private static boolean isInsideFolder(File folder, File file)
			throws IOException {
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	@Override
	public int getCount() {
		// An empty list still reports one row so getView can draw the "no messages" placeholder.
		if (items.size() <= 0)
			return 1;
		return items.size();
	}

	/**
	 * Returns the position, not the ListItem; row code reads items directly.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		// Row ids are just positions, so they change when items are inserted or removed.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Matches the two holder viewType values, 0 for message rows and 1 for the ad row.
		return 2;
	}

	/**
	 * Binds one row: a placeholder when the list is empty, the shared ad view for items keyed
	 * "ads", and otherwise a message row filled from the MessageRecord with the same key.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		if (items.size() <= 0) {
			// The placeholder row ignores convertView and is inflated fresh on each call.
			convertView = inflater.inflate(R.layout.cc_msg_list_item, null);
			holder = new ViewHolder();
			holder.viewType = 0;
			holder.sentFrom = (TextView) convertView
					.findViewById(R.id.sentfrom);
			holder.thread = (TextView) convertView.findViewById(R.id.msg_thr);
			holder.status = (TextView) convertView.findViewById(R.id.status);
			holder.totalResponses = (TextView) convertView
					.findViewById(R.id.total_resp);
			holder.unreadResponses = (TextView) convertView
					.findViewById(R.id.unread_resp);
			holder.timestamp = (TextView) convertView.findViewById(R.id.timestp);
			holder.image = (ImageView) convertView.findViewById(R.id.msg_img);
			holder.filename = (TextView) convertView
					.findViewById(R.id.msg_filename);
			convertView.setTag(holder);
			
			/*
			 * Placeholder row for an empty list
			 */
			holder.thread.setText("There are no messages to display");
			holder.sentFrom.setText(null);
			holder.totalResponses.setText(null);
			holder.unreadResponses.setText(null);
			holder.timestamp.setText(null);
			holder.status.setText(null);
			holder.image.setImageBitmap(null);

		} else {

			currentItem = null;
			currentItem = (ListItem) items.get(position);
			db = DataStore.getInstance(activity);
			String shortKey = currentItem.getKey();

			if (shortKey.equals("ads")) {
				// The shared ad view replaces any recycled view; when getAdForSchool finds no ad
				// it is returned showing whatever it last displayed.
				convertView = adView;

				AdItem ai = settings
						.getAdForSchool(adId);
				if (ai != null) {
					// The run count is increased on display only for ads whose type equals
					// AppSession.retryLevel.
					if (ai.getType() == AppSession.retryLevel) {
						db.incrementAdRunCount(ai.getId());
					}
					// The ad id is stored on the item so RowClickListener can look the ad up again
					// with db.getAd.
					currentItem.setAdId(ai.getId());
					adHolder.sentFrom.setText(context.getResources().getText(R.string.ad_spon_text));

					// The ad image is read from the app's internal files directory; if it cannot
					// be decoded, the ad's title and text are shown instead.
					Bitmap bitmap = BitmapFactory.decodeFile(new File(
							context.getFilesDir(), ai.getImageFile())
							.getAbsolutePath());

					if (bitmap != null) {
						adHolder.thread.setText(null);
						adHolder.totalResponses.setText(null);
						adHolder.image.setImageBitmap(bitmap);
						adHolder.image.setMinimumHeight(AppSession.listSize);
						adHolder.image.setScaleType(ScaleType.FIT_XY);
						adHolder.image.setVisibility(View.VISIBLE);
					} else {
						adHolder.image.setImageBitmap(null);
						adHolder.thread.setText(ai.getTitle());
						adHolder.totalResponses.setText(ai.getText());
					}
					convertView.setBackgroundColor(context.getResources().getColor(
							R.color.app_background));
					// the tags are needed for click
					convertView.setTag(adHolder);
					convertView.setOnClickListener(new RowClickListener(position));
				}
			} else {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.cc_msg_list_item,
							null);
					holder = new ViewHolder();
					holder.viewType = 0;
					holder.sentFrom = (TextView) convertView
							.findViewById(R.id.sentfrom);
					holder.thread = (TextView) convertView
							.findViewById(R.id.msg_thr);
					holder.status = (TextView) convertView
							.findViewById(R.id.status);
					holder.totalResponses = (TextView) convertView
							.findViewById(R.id.total_resp);
					holder.unreadResponses = (TextView) convertView
							.findViewById(R.id.unread_resp);
					holder.timestamp = (TextView) convertView
							.findViewById(R.id.timestp);
					holder.image = (ImageView) convertView
							.findViewById(R.id.msg_img);
					holder.filename = (TextView) convertView
							.findViewById(R.id.msg_filename);
					convertView.setTag(holder);
				} else {
					// A recycled view must carry a ViewHolder tag, which both the message rows and
					// the ad view set.
					holder = (ViewHolder) convertView.getTag();
				}
				// A recycled ad view (viewType 1) is not rebound as a message row; a fresh message
				// layout is inflated so the shared ad view keeps its own holder.
				if (holder.viewType == 1) {
					convertView = inflater.inflate(R.layout.cc_msg_list_item,
							null);
					holder = new ViewHolder();
					holder.viewType = 0;
					holder.sentFrom = (TextView) convertView
							.findViewById(R.id.sentfrom);
					holder.thread = (TextView) convertView
							.findViewById(R.id.msg_thr);
					holder.status = (TextView) convertView
							.findViewById(R.id.status);
					holder.totalResponses = (TextView) convertView
							.findViewById(R.id.total_resp);
					holder.unreadResponses = (TextView) convertView
							.findViewById(R.id.unread_resp);
					holder.timestamp = (TextView) convertView
							.findViewById(R.id.timestp);
					holder.image = (ImageView) convertView
							.findViewById(R.id.msg_img);
					holder.filename = (TextView) convertView
							.findViewById(R.id.msg_filename);
					convertView.setTag(holder);
				}
				// Text and image settings are reset first so values from the row's previous
				// message do not carry over.
				holder.thread.setText(null);
				holder.filename.setText(null);
				holder.image.setScaleType(ScaleType.FIT_START);
				holder.image.setAdjustViewBounds(false);
				// A recycled row's image may still hold another message's click listener and tag.
				holder.image.setOnClickListener(null);
				holder.image.setClickable(false);
				holder.image.setTag(null);
				// set pic and filename back to null before resetting
				/*
				 * Start filling in values
				 */
				currentItem = null;
				currentItem = (ListItem) items.get(position);
				db = DataStore.getInstance(activity);
				shortKey = currentItem.getKey();

				/*
				 * This is a tag that contains the msg info
				 */
				holder.item = currentItem;

				/*
				 * This functions returns a row from the database table for the
				 * threads list
				 */
				MessageRecord msg = this.db.getMessage(shortKey);

				// Only the first message row rendered sets adId, schoolType and threadId. This class
				// never resets them afterwards, so later rows and clicks keep using those values.
				if (this.adId == null) {
					this.adId = msg.getKey();
					this.schoolType = this.settings.getSchoolType(this.adId);
				}

				if (this.threadId == null) {
					this.threadId = msg.getGroupId();
				}
				/*
				 * This is a logic to decide which title to show
				 */
				int flags = msg.getFlags();
				int recalled = flags & 0x800;
				int unreadFlag = flags & 1;
				String group = msg.getRecipientUid();
				
				// A non-blank recipient uid selects broadcast or private styling by the own flag:
				// 0 gives the broadcast background, 1 the private one, and any other value leaves
				// the background and status text as the recycled row had them.
				if (group != null && !group.trim().isEmpty()) {
					holder.sentFrom.setText("From: "
							+ msg.getFromName());
					int sent_from = msg.getOwnFlag();
					if (sent_from == 0) {
						convertView.setBackgroundResource(R.drawable.msglist_row_bcast_selector);
						if (recalled != 0x800) {
							holder.status.setText("Broadcast message");
						} else {
							holder.status.setText("Recalled message");
						}
					} else if(sent_from == 1) {
						convertView.setBackgroundResource(R.drawable.msglist_row_indv_selector);
						if (recalled != 0x800) {
							holder.status.setText("Private message");
						} else {
							holder.status.setText("Recalled message");
						}
					}
				} else {
					// With no recipient the row is a group discussion; bit 0x100 hides the
					// sender's name.
					int anon = msg.getFlags() & 0x100;
					if (anon > 0) {
						holder.sentFrom.setText("Anonymous discussion");
					} else {
						holder.sentFrom.setText("From: "
							+ msg.getFromName());
					}
					// A message whose category equals the current user's key gets the self
					// background, any other the other background.
					int is_self = msg.category.equals(settings
							.getUserKey()) ? 1 : 0;
					convertView.setBackgroundResource(is_self == 1 ?  
							R.drawable.msglist_row_self_selector : 
								R.drawable.msglist_row_other_selector);
					if (recalled == 0x800) {
						holder.status.setText("Recalled message");
						holder.status.setTextColor(Color.RED);
					} else {
						holder.status.setText("Group discussion");
						holder.status.setTextColor(AppSession.defaultColor);
					}
				}

				/*
				 * This looks at a thread if there is unread, set it to bold
				 */
				int msgStatus = msg.status;

				String file_name = msg.getFileName();

				// If we have a file
				if (file_name != null && !file_name.equals("")) {

					// An attachment row shows no title; the icon or picture stands in its place.
					holder.thread.setText("");
					boolean image_flag = AppSession.isImageFile(file_name);
					/*
					 * A document attachment shows a local or download icon;
					 * an image shows the picture or a download placeholder.
					 */

					if ((msg.getFlags() & 0x200) > 0
							&& !image_flag) {
						/*
						 * If it is a doc and not image
						 */
						try {
							File file = null;
							String fullPath = AppSession.buildAttachmentPath(image_flag,
									file_name, null);

							file = new File(fullPath);

							// The extension text starts after the first dot, so "report.v2.pdf"
							// shows "v2.pdf"; a name with no dot shows nothing.
							int dot = file_name.indexOf(".");
							if (dot != -1) {
								holder.filename
										.setText(file_name.substring(dot + 1));
							}

							// A file with content decides the local icon and the downloaded mark;
							// the empty file made before a fetch does not.
							if (file.exists() && file.length() > 0) {
								holder.image.setImageResource(R.drawable.doc_local);
								currentItem.markDownloaded();
							} else {
								holder.image.setImageResource(R.drawable.doc_dnload);
							}

						} catch (IOException e) {

						}

						// A document that is already local gets no image listener, so a tap on it
						// falls through to the row click; setLongClickable prepares the image for
						// long-press opening.
						if (!currentItem.isDownloaded()) {
							Log.v("CC_Tch_Msg_List_Adapter",
									"Getview: Adding doc listener since file not downloaded. Filename: "
											+ file_name);
							holder.image.setTag(currentItem);
							holder.image.setLongClickable(true);
							holder.image.setOnClickListener(new OnClickListener() {

								public void onClick(View v) {
									// The tag set during binding tells which item the tapped image
									// belongs to, even after the row is recycled.
									pendingItem = (ListItem) v.getTag();
									if (!pendingItem.isDownloaded()) {
										// Get to the file cache code
										String shortKey = pendingItem.getKey();

										/*
										 * This functions returns a row from the
										 * database table for the threads list
										 */
										MessageRecord msg = db
												.getMessage(shortKey);

										fileName = msg.getFileName();
										sessionKey = msg.getKey();
										server = db.getSchool(sessionKey);
										baseUrl = server.getBaseUrl();

										boolean image_flag = AppSession.isImageFile(fileName);
										// Only a document that has not been downloaded yet is fetched
										if ((msg.getFlags() & 0x200) > 0
												&& !image_flag
												&& !pendingItem
														.isDownloaded()) {
											// The dialog is shown before the download starts and
											// is dismissed by the polling thread, whatever the
											// result.
											progressDialog.show();
											downloadFile(fileName, baseUrl,
													sessionKey);

											new Thread(new Runnable() {

												public void run() {
													Looper.prepare();

													int i = 0;
													// Polls up to 30 times at 2000 ms, about 60 seconds;
													// if downloadStatus is still 0 after that, result is
													// 0 and only the failure log runs.
													while (downloadStatus == 0
															&& i < 30) {
														i++;
														try {
															LogConfig
																	.debug(LogConfig.Module.MOD_MSG_LIST,
																			"CC_Msg_List_Adap",
																			"Waiting for Document to download");
															Thread.sleep(2000);
														} catch (InterruptedException e) {
															e.printStackTrace();
														}

													}

													final int result = downloadStatus;
													progressDialog.dismiss();

													if (result == 1) {
														LogConfig
																.debug(LogConfig.Module.MOD_MSG_LIST,
																		"CC_Msg_List_Adap",
																		"File has been downloaded successfully");
														activity.runOnUiThread(new Runnable() {

															@Override
															public void run() {
																try {
																	/*
																	 * Display
																	 * file now
																	 */
																	File file = null;
																	String fullPath = AppSession
																			.buildAttachmentPath(
																					false,
																					fileName,
																					null);

																	file = new File(
																			fullPath);

																	// When the file is missing at this point, nothing is
																	// marked and no toast is shown.
																	if (file.exists()) {

																		// Get the
																		// extension
																		int dot = fileName
																				.indexOf(".");
																		// Set the
																		// preview
																		// text
																		if (dot != -1) {
																			holder.filename
																					.setText(fileName
																							.substring(dot + 1));
																		}

																		/*
																		 * Mark unread
																		 * to read
																		 */
																		pendingItem
																				.markDownloaded();
																		String shortKey = pendingItem
																				.getKey();
																		MessageRecord item = db
																				.getMessage(shortKey);
																		int read = item.getFlags();
																		// Bit 1 is the unread flag; clearing it lowers the
																		// group's count by one, e.g. 3 to 2, and a count of
																		// 0 is left unchanged.
																		if ((read & 1) > 0) {
																			db.clearMessageFlag(shortKey, 1);
																			int t_ur = db.getGroup(threadId).unreadCount;
																			if(t_ur > 0) {
																				db.updateGroupUnreadCount(threadId, t_ur - 1);
																			}  
																		}
																		
																		Toast.makeText(
																				activity,
																				"File downloaded, long press to open",
																				Toast.LENGTH_SHORT)
																				.show();

																		// Rebinding the list lets the row pick up its local
																		// icon and downloaded state.
																		notifyDataSetChanged();
																	}

																} catch (IOException e) {

																	progressDialog
																			.dismiss();
																	LogConfig
																			.debug(LogConfig.Module.MOD_MSG_LIST,
																					"CC_Msg_List_Adap",
																					"Downloaded File could not be saved");

																}
															}
														});
													} else {
														LogConfig
																.debug(LogConfig.Module.MOD_MSG_LIST,
																		"CC_Msg_List_Adap",
																		"File has not been downloaded successfully");

													}

												}
											}).start();
											// Returning here keeps the tap from opening the
											// responses while the download is running; every other
											// path reaches openResponses.
											return;
										}
									}
									// Go to the threads section
									((CC_Msg_List) activity)
											.openResponses(pendingItem
													.getKey());
								}
							});
						}
					}

					// if it is a image file
					if (image_flag) {

						// The full picture is tried first, then the same name with a "T" prefix,
						// e.g. "cat.jpg" then "Tcat.jpg"; if neither loads, the download
						// placeholder is shown.
						Bitmap picture = loadPicture(file_name);

						if (picture == null) {
							String def_file = "T" + file_name;
							picture = loadPicture(def_file);

							if (picture == null) {
								holder.image
										.setImageResource(R.drawable.dnload_image);
							} else {
								holder.image.setImageBitmap(picture);
								holder.image.setVisibility(View.VISIBLE);

							}
							Log.v("CC_Tch_Msg_List_Adapter",
									"Getview: Adding listener since file not downloaded. Filename: "
											+ def_file);
							// A listener is attached whether the prefixed picture or the
							// placeholder is shown, since the full picture is not yet local.
							holder.image.setTag(currentItem);
							holder.image.setLongClickable(true);
							holder.image.setOnClickListener(new OnClickListener() {

								public void onClick(View v) {
									pendingItem = (ListItem) v.getTag();
									// Only an item whose picture has not been loaded starts a
									// fetch; otherwise the tap opens the responses.
									if (pendingItem.getDownloadState() == 0) {
										// Get to the file cache code
										String shortKey = pendingItem.getKey();

										/*
										 * This functions returns a row from the
										 * database table for the threads list
										 */
										MessageRecord msg = db
												.getMessage(shortKey);

										fileName = msg.getFileName();
										sessionKey = msg.getKey();
										server = db.getSchool(sessionKey);
										baseUrl = server.getBaseUrl();

										boolean image_flag = AppSession.isImageFile(fileName);

										if (image_flag
												&& pendingItem
														.getDownloadState() == 0) {
											// The full picture may have appeared since binding; if
											// it now decodes, it is shown and no download is
											// started.
											Bitmap temp_bmp = loadPicture(fileName);
											if (temp_bmp != null
													&& !temp_bmp
															.equals("")) {
												pendingItem.setBitmap(temp_bmp);
												pendingItem.markLoaded();

												holder.image
														.setImageBitmap(temp_bmp);

												holder.image
														.setVisibility(View.VISIBLE);
												notifyDataSetChanged();
												return;
											}
											progressDialog.show();
											downloadPicture(fileName, baseUrl,
													sessionKey);

											new Thread(new Runnable() {

												public void run() {
													Looper.prepare();

													int i = 0;
													while (downloadStatus == 0
															&& i < 30) {
														i++;
														try {
															LogConfig
																	.debug(LogConfig.Module.MOD_TCH_MSG_LIST,
																			"CC_Tch_Msg_List_Adap",
																			"Waiting for picture to download");
															Thread.sleep(2000);
														} catch (InterruptedException e) {
															e.printStackTrace();
														}

													}

													final int result = downloadStatus;
													progressDialog.dismiss();

													if (result == 1) {
														LogConfig
																.debug(LogConfig.Module.MOD_TCH_MSG_LIST,
																		"CC_Msg_List_Adap",
																		"File has been downloaded successfully");

														/*
														 * Display the picture
														 * and make it visible
														 */

														pendingBitmap = loadPicture(fileName);

														if (pendingBitmap == null
																|| pendingBitmap
																		.equals("")) {
															LogConfig
																	.error(LogConfig.Module.MOD_TCH_MSG_LIST,
																			"CC_Msg_List_Adap",
																			"File downloaded but NOT OK");
															// On a failed decode the dialog is already
															// dismissed, so the item stays unloaded and a later
															// tap can try again.
															return;
														}

														activity.runOnUiThread(new Runnable() {

															@Override
															public void run() {
																pendingItem
																		.setBitmap(pendingBitmap);
																pendingItem
																		.markLoaded();

																// This writes into the holder field, which is the
																// row most recently bound by getView.
																holder.image
																		.setImageBitmap(pendingBitmap);
																holder.image
																		.setVisibility(View.VISIBLE);

																/*
																 * Mark unread
																 * to read
																 */
																String shortKey = pendingItem.getKey();
																MessageRecord item = db.getMessage(shortKey);
																int read = item.getFlags();
																if ((read & 1) > 0) {
																	db.clearMessageFlag(shortKey, 1);
																	int t_ur = db.getGroup(threadId).unreadCount;
																	if(t_ur > 0) {
																		t_ur--;
																		db.updateGroupUnreadCount(threadId, t_ur);
																	}  
																}
																
																notifyDataSetChanged();

															}
														});
													} else {
														LogConfig
																.debug(LogConfig.Module.MOD_TCH_MSG_LIST,
																		"CC_Msg_List_Adap",
																		"File has not been downloaded successfully");

													}

												}
											}).start();
											return;
										}
									}
									// Go to the threads section
									((CC_Msg_List) activity)
											.openResponses(pendingItem
													.getKey());
								}
							});

						} else {

							// When the full picture decodes, no image listener is attached, so a
							// tap goes to the row click and the picture is scaled to fit its
							// bounds.
							currentItem.markLoaded();
							holder.image.setImageBitmap(picture);
							holder.image.setAdjustViewBounds(true);
							holder.image
									.setScaleType(ScaleType.FIT_CENTER);
							holder.image.setVisibility(View.VISIBLE);
						}

					}
				}
				// Else we are show text
				else {
					// The title is bold when the message status is above 0 or the unread bit is
					// set; e.g. status 0 with flags 1 gives bold.
					if (msgStatus <= 0 && unreadFlag == 0) {
						holder.thread.setTypeface(Typeface.DEFAULT);
					} else {
						holder.thread.setTypeface(Typeface.DEFAULT_BOLD);
					}
					holder.thread.setText(currentItem.getTitle());
					holder.image.setImageBitmap(null);
				}

				// Response counts are filled only while schoolType still holds its initial 30. Any
				// other type from getSchoolType leaves these fields as the recycled row had
				// them.
				if (this.schoolType == 30) {
					holder.totalResponses.setText(currentItem
							.getTotalResponses());
					holder.unreadResponses.setText(currentItem
							.getUnreadResponses());
				}
				// Bit 0x10 replaces the time with "Pending".
				if ((msg.getFlags()
						& 0x10) > 0) {
					holder.timestamp.setText("Pending");
				} else {
					holder.timestamp.setText(currentItem.getTime());
				}
				// the tags are needed for click
				convertView.setOnClickListener(new RowClickListener(position));
				convertView.setLongClickable(true);
			}
		}
		return convertView;
	}

	/**
	 * getView registers RowClickListener instances, not the adapter, as row listeners; this method
	 * only logs.
	 */
	@Override
	public void onClick(View v) {
		Log.v("CC_Msg_List_Adapter", "=====Row button clicked=====");
	}

	/********* Called when Item click in ListView ************/
	private class RowClickListener implements OnClickListener {

		/**
		 * Row position captured at bind time and used to read items when clicked.
		 */
		private int position;

		RowClickListener(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View v) {

			// For ad rows the tag is adHolder; for message rows it is the row's message holder.
			selectedHolder = (ViewHolder) v.getTag();
			clickedItem = (ListItem) items.get(position);
			db = DataStore.getInstance(activity);
			String shortKey = clickedItem.getKey();

			if (shortKey.equals("ads")) {
				// Uses the ad id stored during binding; the run count rises on click only for ads
				// whose type equals AppSession.pendingLevel.
				AdItem ai = db.getAd(clickedItem.getAdId());
				if (ai.getType() == AppSession.pendingLevel) {
					db.incrementAdRunCount(ai.getId());
				}
			} else {
				/*
				 * This functions returns a row from the database table for the
				 * threads list
				 */
				MessageRecord msg = db.getMessage(shortKey);

				fileName = msg.getFileName();
				sessionKey = msg.getKey();
				server = db.getSchool(sessionKey);
				baseUrl = server.getBaseUrl();

				// Only messages without an attachment are marked read here; attachment messages
				// are marked read when their download completes.
				if (fileName == null || fileName.equals("")) {
					int unread = msg.getFlags() & 1;
					// threadId is filled from this message when no row has set it yet, so the
					// unread count update has a group to act on.
					if(threadId == null) {
						threadId = msg.getGroupId();
					}
					if (unread > 0) {
						db.clearMessageFlag(shortKey, 1);
						int t_ur = db.getGroup(threadId).unreadCount;
						if(t_ur > 0) {
							t_ur--;
							db.updateGroupUnreadCount(threadId, t_ur);
						}  
					}
					// For these school types the bold title is reset at once, before the
					// activity opens the item.
					if (schoolType == 10 || schoolType == 20
							|| schoolType == 15) {
						selectedHolder.thread.setTypeface(Typeface.DEFAULT);
					}
				}
			}
			((CC_Msg_List) activity).openItem(position);
		}
	}
}
