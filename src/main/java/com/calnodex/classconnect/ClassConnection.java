/*
 * Keeps one Socket.IO session to a school server and connects it to the app's store and screens.
 * connect builds the socket over TLS, binds one listener per server event, loads the user's
 * identity, schools and groups from AppSession and DataStore, and registers broadcast receivers
 * through which screens ask for sends, uploads, group actions and directory lists. Server events
 * for registration, authentication, sync, messages and acks update the store and AppSession static
 * fields, and several of them answer with an ack that echoes the server's seqnum. After
 * authentication with autoReconnect set, pending messages, recalls and ad requests are flushed,
 * and files move over a shared async HTTP client. disconnect undoes connect and unregisters the
 * same nine receivers, so it must follow a successful connect.
 */
package com.calnodex.classconnect;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.http.Header;

import android.support.v4.app.NotificationCompat;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is tied to one server URL by connect, which cuts the school list down to that
 * host. The identity fields and the notification state are static, so all instances share them.
 * Callers run connect once, let the socket events drive registration, authentication and sync, and
 * call disconnect to tear everything down.
 */
public class ClassConnection {

	/**
	 * Set to 1 only by invalidPhoneListener, when the server flags the phone for the registration
	 * request this instance last answered; nothing in this class resets it.
	 */
	public int status = 0;
	/**
	 * phoneNumber, regnNumber, smsCode, imei and userId are static, so every instance reads and
	 * writes the same values. connect reloads them from AppSession, and the registration listeners
	 * overwrite regnNumber and userId as the server replies. invalidPhoneListener treats a
	 * regnNumber still equal to "0" as an account that has not registered yet.
	 */
	static String phoneNumber = "0";
	static String regnNumber = "0";
	/**
	 * Copy of the seqnum from the last registration status request. It starts empty, and
	 * invalidPhoneListener ignores empty seqnums, so no invalid-phone notice is acted on before
	 * the first status request has been answered.
	 */
	private String lastRegnSeq = "";
	Context appContext;
	static String smsCode = "0";
	static String imei = "0";
	static String userId = "0";
	/**
	 * Created by connect and set to null by disconnect. The send methods emit on it directly, so
	 * they assume connect has succeeded and disconnect has not run; only scheduleConnectionCheck
	 * tests it for null.
	 */
	private Socket socket;
	/**
	 * regSeq holds the seqnum the server chose in the registration exchange, and sendRegnCred
	 * echoes it. The group and parent request senders below store the seqnum they send in their
	 * own field, and the matching ack listener acts only when the reply carries that value, so
	 * sending a second request of one kind makes a late ack for the first be ignored.
	 */
	String regSeq = "0";
	String studSeq = "0";
	String parentSeq = "0";
	String groupCreateSeq = "0";
	String groupJoinSeq = "0";
	String groupRetireSeq = "0";
	String groupLeaveSeq = "0";
	String groupGenPinSeq = "0";
	/**
	 * requestAds appends the seqnum of each ad request it sends, so the list grows by one entry
	 * per request made by this instance.
	 */
	ArrayList<String> adSeqs = new ArrayList<String>();
	String adStatsSeq = "0";

	/**
	 * Schools from AppSession, cut down by connect to those whose host string equals the server
	 * URL. Every receiver matches its school id extra against this list, so requests for schools
	 * served by another connection fall through with no log line.
	 */
	ArrayList<School> schools;
	/**
	 * Filled in connect from every stored school before the host filter runs, so it can hold
	 * groups of schools that another connection serves. msgListener treats a message as addressed
	 * to this user when its gid matches any group here. The sync handlers change the store only,
	 * so this list keeps what connect loaded.
	 */
	ArrayList<GroupRecord> groups;
	AppSession settings;
	DataStore store;

	/**
	 * Static and assigned only in showNotification, so cancelNotification needs at least one
	 * notification to have been shown in this process first.
	 */
	private static NotificationManager notificationManager;
	/**
	 * Every notification uses this one id, so each new alert replaces the previous one instead of
	 * stacking; notificationCount is raised per alert and shown as the badge number.
	 */
	private static int notificationId = 144;
	public static int notificationCount = 0;

	/**
	 * Static, so all instances share one HTTP client for ad downloads, thumbnail downloads and
	 * uploads. Transfers are started from runnables posted to the main looper, which gives the
	 * response handlers created there a looper to deliver their callbacks on.
	 */
	private static AsyncHttpClient httpClient = new AsyncHttpClient(true, 0, 0);

	/**
	 * Removes the single alert posted by showNotification; the manager is null until that method
	 * has run once.
	 */
	public static void cancelNotification() {
		notificationManager.cancel(notificationId);
	}

	/**
	 * Retries recall control messages that are still stored, asking getMessages with 4096, which
	 * is 0x1000, the bit msgListener uses to route an incoming message into recall handling. Each
	 * record is reloaded by id, skipped if bit 0x10 is set, deleted once more than ten whole days
	 * old, and otherwise handed to recallMessage, which deletes it once its target is found.
	 * authSuccListener calls this right after sendPendingMessages.
	 */
	private void retryRecallMessages(){

		LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
				"Retrying recall control messages");

		ArrayList<MessageRecord> msgs = store.getMessages(
				4096, 100, 0, null, null);

		if (msgs != null){

			LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
					"num recall control messages is " + msgs.size());

			// The list is walked from its last entry back to its first, and each entry is fetched
			// again by id so the checks below use the stored flags and timestamp.
			for (int i = msgs.size() - 1; i >= 0; i--) {

				MessageRecord msg = store.getMessage(msgs.get(i).getMessageId());

				// The else branch runs both when the record is gone and when bit 0x10 is set, so
				// its log line covers either case.
				if (msg != null && (msg.getFlags() & 0x10) == 0){

					long msgStamp = msg.getTimestamp();
					long currentTime = settings.now();
					// Age in whole days by integer division, treating the difference as
					// milliseconds: 950,400,000 ms is 950,400 s, then 264 hours, then 11 days, so
					// the record is deleted; 907,200,000 ms gives 252 hours and 10 days after
					// truncation, so the recall is retried.
					long age = (currentTime - msgStamp)/1000;
					age = age / 60 / 60 / 24;
					// recall messages older than ten days are dropped
					if (age > 10){
						store.deleteMessage(msg.getMessageId());
					}
					else {
						recallMessage(msg);
					}
				}
				else {
					LogConfig.error(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
							"Pending recall control messages: No message for msgid "
									+ msgs.get(i).getMessageId());
				}
			}
		}
		else {
			LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
					"No pending recall control messages");
		}
	}

	/**
	 * Plays the default notification sound once through the application context; getRingtone can
	 * return null, and then nothing plays.
	 */
	private void playAlertSound(){
		Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		Ringtone r = RingtoneManager.getRingtone(
				appContext.getApplicationContext(), alert);
		if (r != null) r.play();
	}

	/**
	 * Sends an implicit broadcast with only the action CC_RestartConn and no extras;
	 * schoolGroupInfoUpdateListener fires it after acknowledging a group list update.
	 */
	private void sendRestartConnection() {

		Intent intent = new Intent();
		intent.setAction("CC_RestartConn");
		appContext.sendBroadcast(intent);
	}

	/**
	 * Tells screens that a reply to an existing thread arrived, passing message id, group id and
	 * recipient user id as bmsgid, bgid and bruid. broadcastThrToActivity uses the same extras
	 * under a different action for new threads, so a receiver tells the two apart by action alone.
	 */
	private void broadcastRespToActivity(String mid, String gid, String uid) {

		Intent intent = new Intent();
		intent.setAction("CC_RespToActivity");
		intent.putExtra("bmsgid", mid);
		intent.putExtra("bgid", gid);
		intent.putExtra("bruid", uid);
		appContext.sendBroadcast(intent);
	}

	/**
	 * Runs two passes over every school of this connection. The first resends each stored message
	 * that getMessages returns for value 16 through sendTxtMessage. The second starts file uploads
	 * for messages returned for value 64 whose bit 0x40 is still set. Uploads only start here;
	 * uploadFile and uploadPicture clear bit 64 when the server accepts the file, so a failed
	 * upload is tried again the next time this runs.
	 */
	private void sendPendingMessages() {

		LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
				"Sending pending messages");

		// get details from database
		if (schools != null){

			for (int j = 0; j < schools.size(); j++) {

				ArrayList<MessageRecord> msgs = store.getMessages(
						16, 100, 0,
						"school_id",
						schools.get(j).getId());

				if (msgs != null){

					LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
							"num unsent messages is " + msgs.size());

					// Each record is reloaded by id, and every nullable field is replaced by an
					// empty string because org.json drops a key when put is given null, so the
					// payload sendTxtMessage builds keeps every key.
					for (int i = msgs.size() - 1; i >= 0; i--) {

						MessageRecord msg = store.getMessage(msgs.get(i).getMessageId());

						if (msg != null){

							String mid = msg.getMessageId();
							String content = msg.attachmentName == null ?
									"" : msg.attachmentName;
							String pmsgid = msg.getSender() == null ?
									"" : msg.getSender();
							String gid = msg.getGroupId() == null ?
									"" : msg.getGroupId();
							String rgid = msg.altKey == null ?
									"" : msg.altKey;
							String mgid = msg.bodyType == null ?
									"" : msg.bodyType;
							String ruid = msg.group == null ?
									"" : msg.group;
							String sid = msg.key == null ?
									"" : msg.key;
							// Only bits of mask 0xf300 go to the server, that is 0x100, 0x200 and
							// 0x1000 through 0x8000; local bits such as 0x10, 0x40 and bit 1 are
							// dropped. For example stored flags 0x251 give 0x200, sent as the
							// string "512".
							String flags = Integer.toString(msg.getFlags() & 0xf300);
							flags = flags == null ? "" : flags;
							String fileName = msg.fileName == null ?
									"" : msg.fileName;
							String fromName = msg.preview == null ?
									"" : msg.preview;
							String toName = msg.recipient == null ?
									"" : msg.recipient;
							String ver = String.valueOf(msg.getSize());
							int msgtype = msg.getOwnFlag();

							sendTxtMessage(mid, content, pmsgid, gid, rgid, mgid,
									ruid, flags, fileName, sid, ver, msgtype,
									fromName, toName);
						}
						else {
							LogConfig.error(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
									"Pending messages: No message for msgid "
											+ msgs.get(i).getMessageId());
						}
					}
				}
				else {
					LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
							"No pending messages to be sent");
				}
			}
		}

		if (schools != null){

			for (int j = 0; j < schools.size(); j++) {

				ArrayList<MessageRecord> msgs = store.getMessages(
						64, 100, 0,
						"school_id",
						schools.get(j).getId());

				if (msgs != null){

					LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
							"num messages where files need to be uploaded is "
							+ msgs.size());

					for (int i = msgs.size() - 1; i >= 0; i--) {

						MessageRecord msg = store.getMessage(msgs.get(i).getMessageId());

						if (msg != null){

							final String mid = msg.getMessageId();
							final String fileName = msg.fileName;
							int flags = msg.flags;

							// 0x40 is 64, so this skips a record unless bit 64 is still set when
							// it is reloaded, for instance after an upload finished between the
							// query and this read.
							if ((flags & 0x40) != 64){
								continue;
							}

							// The school id is read from the record's key field; records without
							// one are skipped, as are schools with no server URL.
							final String schoolId = msg.key;

							if (schoolId == null) {
								LogConfig.error(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
										"upload: null school_id in message.school_id");
								continue;
							}

							// The upload base URL comes from the stored school record rather than
							// the schools list, and the endpoint paths below are appended to it,
							// for example base + "api/full".
							School curSchool = store.getSchool(schoolId);
							final String baseUrl = curSchool.getServerUrl();

							if (baseUrl == null) {
								continue;
							}

							// attachments are uploaded as files, pictures as thumbnail and full image
							boolean isAttachment = (flags & 0x200) > 0;
							if (isAttachment) {
								try {
									String filePath =
											AppSession.buildAttachmentPath(
													AppSession.isImageFile(msg.fileName),
													msg.fileName, null);

									File fup = new File(filePath);

									// An empty or unreadable attachment is not sent and its record
									// keeps bit 64, so it is checked again on the next pass.
									if (fup.exists() && fup.canRead() && fup.length() > 0){

										// The upload is posted to the main looper and starts
										// later, so the "Uploaded" log line below records that the
										// upload was queued, not that it finished.
										new Handler(Looper.getMainLooper()).post(new Runnable() {
								            @Override      
								            public void run() {
								            	uploadFile(filePath, baseUrl, mid, schoolId);
											}
										});
										
										LogConfig.info(LogConfig.Module.MOD_CONNECTION, 
													"CC_Connection", "Attachment:" + filePath
													+ " Uploaded ");
									}
									else {
										LogConfig.info(LogConfig.Module.MOD_CONNECTION,
														"CC_Connection",
														"Attachment:" + filePath
														+ "does not exisit");
									}

								} catch (IOException e) {
									LogConfig.info(LogConfig.Module.MOD_CONNECTION, 
											"CC_Connection", "Attachment IO exception" + e.toString());
								}
							}
							else {
								// Non-attachment messages use fixed locations: for fileName
								// "p.jpg" the thumbnail is Pictures/thumbs/Tp.jpg and the full
								// image Pictures/p.jpg, uploaded to base + "api/thumbs" as type 0
								// and base + "api/full" as type 1.
								File storage = Environment.getExternalStoragePublicDirectory
										(Environment.DIRECTORY_PICTURES);

								String tPicturePath = 
										storage.getAbsolutePath() + "/" + "thumbs"
										+ "/" + "T" + fileName;
								String picturePath = 
										storage.getAbsolutePath() + "/" + fileName;

								final File thumbnail = new File(tPicturePath);
								final File picture = new File(picturePath);

								
								LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
										"Uploading files");

								// Each file is sent only if present. Only the full image's success
								// clears bit 64, so a message whose full picture is missing stays
								// in this upload pass however often its thumbnail goes up.
								if (thumbnail.exists()) {

									new Handler(Looper.getMainLooper()).post(new Runnable() {
										            @Override      
										            public void run() {

														uploadPicture(thumbnail, baseUrl + "api/" + "thumbs", 0, mid, schoolId);
													}
												});
								}

								if (picture.exists()) {

									new Handler(Looper.getMainLooper()).post(new Runnable() {
											            @Override      
											            public void run() {

															uploadPicture(picture, baseUrl + "api/" + "full", 1, mid, schoolId);
														}
													});
								}

							}
						}
						else {
							LogConfig.error(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
									"Pending messages (upload): No message for msgid "
											+ msgs.get(i).getMessageId());
						}
					}
				}
				else {
					LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
							"No files to be uploaded");
				}
			}
		}
	}

	private void broadcastThrToActivity(String mid, String gid, String uid) {

		Intent intent = new Intent();

		intent.setAction("CC_ThrToActivity");
		intent.putExtra("bmsgid", mid);
		intent.putExtra("bgid", gid);
		intent.putExtra("bruid", uid);
		appContext.sendBroadcast(intent);
	}

	/**
	 * Tears down what connect set up, in order: close the socket, drop all its listeners so no
	 * late event reaches a handler, clear the field and the connected flag, then unregister all
	 * nine receivers. unregisterReceiver throws for a receiver that is not registered, and the log
	 * line reads the socket, so call this once per successful connect.
	 */
	void disconnect() {

		LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
				"Cleaning up connection " + socket.toString());

		socket.disconnect();
		socket.off();
		socket = null;
		connected = false;

		appContext.unregisterReceiver(messageToConnectionReceiver);
		appContext.unregisterReceiver(studentTableReceiver);
		appContext.unregisterReceiver(userTableReceiver);
		appContext.unregisterReceiver(fileUploadReceiver);
		appContext.unregisterReceiver(groupCreateReceiver);
		appContext.unregisterReceiver(groupJoinReceiver);
		appContext.unregisterReceiver(groupRetireReceiver);
		appContext.unregisterReceiver(groupLeaveReceiver);
		appContext.unregisterReceiver(groupGenPinReceiver);
	}

	/**
	 * From API 33 the receiver is registered as not exported, so other apps cannot deliver to it.
	 * Older versions take no flag.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// All receivers in connect are registered through this method, so the export flag is
		// chosen in one place.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			appContext.registerReceiver(receiver, filter);
	}

	/**
	 * A hostname verifier that delegates to the platform's default verifier.
	 */
	public static class DefaultHostVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	}

	/**
	 * Forwards a group create request from a screen. cc_sid must name a school in this
	 * connection's list and the socket must be connected; otherwise the request is only logged and
	 * not kept for later. The loop does not stop at the first match, so a school id listed twice
	 * sends twice.
	 */
	private BroadcastReceiver groupCreateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String school_id = intent.getStringExtra("cc_sid");
			String gname = intent.getStringExtra("cc_gname");
			String gdesc = intent.getStringExtra("cc_gdesc");

			if (schools != null) {

				for (int j = 0; j < schools.size(); j++) {

					if (school_id.equals(schools.get(j).getId())) {

						if (connected) {

							sendGroupCreateRequest(school_id, gname, gdesc);
						} else {
							LogConfig.warn(LogConfig.Module.MOD_CONNECTION,
									"CC_Connection",
									"No connection to server; hence cannot get send group create request");
						}
					}
				}
			} else {
				LogConfig.warn(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection",
						"serviceReceiver: school record is still NULL");
			}
		}
	};

	/**
	 * Same gate as groupCreateReceiver; the join request carries only the school id and the cc_pin
	 * value.
	 */
	private BroadcastReceiver groupJoinReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String school_id = intent.getStringExtra("cc_sid");
			String gpin = intent.getStringExtra("cc_pin");

			if (schools != null) {

				for (int j = 0; j < schools.size(); j++) {

					if (school_id.equals(schools.get(j).getId())) {

						if (connected) {

							sendGroupJoinRequest(school_id, gpin);
						} else {
							LogConfig.warn(LogConfig.Module.MOD_CONNECTION,
									"CC_Connection",
									"No connection to server; hence cannot get send group join request");
						}
					}
				}
			} else {
				LogConfig.warn(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection",
						"serviceReceiver: school record is still NULL");
			}
		}
	};

	/**
	 * Same gate as groupCreateReceiver; passes the group id and the cc_pin value to
	 * sendGroupRetireRequest.
	 */
	private BroadcastReceiver groupRetireReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String school_id = intent.getStringExtra("cc_sid");
			String gid = intent.getStringExtra("cc_gid");
			String pin = intent.getStringExtra("cc_pin");

			if (schools != null) {

				for (int j = 0; j < schools.size(); j++) {

					if (school_id.equals(schools.get(j).getId())) {
						if (connected) {
							sendGroupRetireRequest(school_id, gid, pin);
						} else {
							LogConfig.warn(LogConfig.Module.MOD_CONNECTION,
									"CC_Connection",
									"No connection to server; hence cannot get send group retire request");
						}
					}
				}
			}
			else {
				LogConfig.warn(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection",
						"serviceReceiver: school record is still NULL");
			}
		}
	};

	/**
	 * Same gate as groupCreateReceiver, with only the school and group ids passed on.
	 */
	private BroadcastReceiver groupLeaveReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String school_id = intent.getStringExtra("cc_sid");
			String gid = intent.getStringExtra("cc_gid");

			if (schools != null) {

				for (int j = 0; j < schools.size(); j++) {

					if (school_id.equals(schools.get(j).getId())) {

						if (connected) {

							sendGroupLeaveRequest(school_id, gid);
						} else {
							LogConfig.warn(LogConfig.Module.MOD_CONNECTION,
									"CC_Connection",
									"No connection to server; hence cannot get send group leave request");
						}
					}
				}
			} else {
				LogConfig.warn(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection",
						"serviceReceiver: school record is still NULL");
			}
		}
	};

	/**
	 * Same gate as groupCreateReceiver; forwards the group id and the cc_pin value to
	 * sendGroupGenPinRequest.
	 */
	private BroadcastReceiver groupGenPinReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String school_id = intent.getStringExtra("cc_sid");
			String gid = intent.getStringExtra("cc_gid");
			String gpin = intent.getStringExtra("cc_pin");

			if (schools != null) {

				for (int j = 0; j < schools.size(); j++) {

					if (school_id.equals(schools.get(j).getId())) {

						if (connected) {

							sendGroupGenPinRequest(school_id, gid, gpin);
						} else {
							LogConfig.warn(LogConfig.Module.MOD_CONNECTION,
									"CC_Connection",
									"No connection to server; hence cannot get send group generate pin request");
						}
					}
				}
			} else {
				LogConfig.warn(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection",
						"serviceReceiver: school record is still NULL");
			}
		}
	};

	/**
	 * Unlike the group receivers, this one reads its ids from st_sid and st_gid; the student table
	 * it asks for comes back later through studInfoListener.
	 */
	private BroadcastReceiver studentTableReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String school_id = intent.getStringExtra("st_sid");
			String gid = intent.getStringExtra("st_gid");

			if (schools != null) {

				for (int j = 0; j < schools.size(); j++) {

					if (school_id.equals(schools.get(j).getId())) {

						if (connected) {

							sendStudentInfoRequest(school_id, gid);
						} else {
							LogConfig.warn(LogConfig.Module.MOD_CONNECTION,
									"CC_Connection",
									"No connection to server; hence cannot get student table");
						}
					}
				}
			} else {
				LogConfig.warn(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection",
						"serviceReceiver: school record is still NULL");
			}
		}
	};

	/**
	 * Starts uploads for one message on request from a screen. No connected check is made because
	 * uploads go over HTTP rather than the socket. The work is posted to the main looper, and the
	 * server URL comes from the matching entry of the in-memory school list.
	 */
	private BroadcastReceiver fileUploadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String school_id = intent.getStringExtra("cc_sid");
			final String mid = intent.getStringExtra("cc_mid");
			final String fileName  = intent.getStringExtra("cc_fn");

			if (schools != null) {

				for (int j = 0; j < schools.size(); j++) {

					if (school_id.equals(schools.get(j).getId())) {

						School curSchool = schools.get(j);

						final String baseUrl = curSchool.getServerUrl();
						final String schoolId = school_id;
						File storage = Environment.getExternalStoragePublicDirectory
								(Environment.DIRECTORY_PICTURES);

						new Handler(Looper.getMainLooper()).post(new Runnable() {
							            @Override      
							            public void run() {

											// For images only the last path segment of cc_fn is
											// used, so "/x/y/p.jpg" maps to Pictures/thumbs/Tp.jpg
											// and Pictures/p.jpg, each uploaded if present. Other
											// files go to uploadFile with the full cc_fn as their
											// path.
											if (AppSession.isImageFile(fileName)) {

												String tPicturePath = 
														storage.getAbsolutePath() + "/" + "thumbs"
														+ "/" + "T" + fileName.substring
														(fileName.lastIndexOf("/") + 1);
												String picturePath = 
														storage.getAbsolutePath() + "/" + 
														fileName.substring
														(fileName.lastIndexOf("/") + 1);

												final File thumbnail = new File(tPicturePath);
												final File picture = new File(picturePath);

												if (thumbnail.exists()) {

													uploadPicture(thumbnail, baseUrl + "api/" + "thumbs",
															0, mid, schoolId);
												}

												if (picture.exists()) {

													uploadPicture(picture, baseUrl + "api/" + "full",
															1, mid, schoolId);
												}

											}
											else {

												uploadFile(fileName, baseUrl, mid, schoolId);
											}
										}
									});
					}
				}
			} else {
				LogConfig.warn(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection",
						"fileUploadReceiver: school record is still NULL");
			}
		}
	};

	/**
	 * Same ids and gate as studentTableReceiver but asks for the user table, which comes back
	 * through userInfoListener.
	 */
	private BroadcastReceiver userTableReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String school_id = intent.getStringExtra("st_sid");
			String gid = intent.getStringExtra("st_gid");

			if (schools != null) {

				for (int j = 0; j < schools.size(); j++) {

					if (school_id.equals(schools.get(j).getId())) {

						if (connected) {

							sendUserInfoRequest(school_id, gid);

						} else {
							LogConfig.warn(LogConfig.Module.MOD_CONNECTION,
									"CC_Connection",
									"No connection to server; hence cannot get student table");
						}
					}
				}
			} else {
				LogConfig.warn(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection",
						"serviceReceiver: school record is still NULL");
			}
		}
	};


	/**
	 * Sends one stored message right after a screen saves it. cc_msgid is looked up in the store
	 * and the same field mapping as in sendPendingMessages is applied. When the socket is down
	 * nothing is queued here; the record stays in the store for sendPendingMessages to pick up if
	 * it matches that query.
	 */
	private BroadcastReceiver messageToConnectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String msgid = intent.getStringExtra("cc_msgid");
			String schoolId = intent.getStringExtra("cc_sid");
			// The cc_gid extra is read and discarded; the group id sent is the one stored on the
			// record.
			intent.getStringExtra("cc_gid");

			if (schools != null) {

				for (int j = 0; j < schools.size(); j++) {

					if (schoolId.equals(schools.get(j).getId())) {

						MessageRecord msg = store.getMessage(msgid);

						if (msg != null){

							String mid = msg.getMessageId();
							String content = msg.attachmentName == null ?
									"" : msg.attachmentName;
							String pmsgid = msg.getSender() == null ?
									"" : msg.getSender();
							String gid = msg.getGroupId() == null ?
									"" : msg.getGroupId();
							String rgid = msg.altKey == null ?
									"" : msg.altKey;
							String mgid = msg.bodyType == null ?
									"" : msg.bodyType;
							String ruid = msg.group == null ?
									"" : msg.group;
							String sid = msg.key == null ?
									"" : msg.key;
							String flags = Integer.toString(msg.getFlags() & 0xf300);
							flags = flags == null ? "" : flags;
							String fileName = msg.fileName == null ?
									"" : msg.fileName;
							String ver = String.valueOf(msg.getSize());
							int msgtype = msg.getOwnFlag();
							String fromName = msg.preview == null ?
									"" : msg.preview;
							String toName = msg.recipient == null ?
									"" : msg.recipient;

							if (connected) {

								sendTxtMessage(mid, content, pmsgid, gid, rgid, mgid,
										ruid, flags, fileName, sid, ver, msgtype,
										fromName, toName);
							} else {
								LogConfig.warn(LogConfig.Module.MOD_CONNECTION,
												"CC_Connection",
												"No connection to server; hence will only set stats and send msg later");
							}
						}
					}
				}
			} else {
				LogConfig.warn(LogConfig.Module.MOD_CONNECTION,
								"CC_Connection",
								"serviceReceiver: school record is still NULL");
			}
		}
	};

	/**
	 * Posts a one-shot connection attempt to the main looper after delay milliseconds. The socket
	 * is built with reconnection off, so this is the only retry path: connect calls it with 0, and
	 * disconnectListener with 30,000 when autoReconnect is set. A check that fires after
	 * disconnect finds socket null and does nothing.
	 */
	void scheduleConnectionCheck(long delay) {

		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!connected && socket != null) {
					socket.connect();
				}
			}
		}, delay);
	}

	/**
	 * Builds the socket, binds listeners, loads identity and school data, and registers receivers.
	 * The first connection attempt is posted to the main looper, so when connect itself runs on
	 * the main thread the socket opens only after this method has loaded settings, store and
	 * schools, which the listeners read.
	 */
	void connect(Context context, String serverUrl, boolean reconnect) {

		appContext = context;
		autoReconnect = reconnect;

		try {

			// init with null key and trust managers makes the TLS context use the platform
			// defaults; the same context is installed as the library default and also passed in
			// the options.
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, null, new SecureRandom());

			IO.setDefaultSSLContext(sslContext);

			IO.Options opts = new IO.Options();
			// forceNew gives this socket its own manager instead of a cached one for the same URL,
			// and reconnection is off because scheduleConnectionCheck handles retries.
			opts.forceNew = true;
			opts.reconnection = false;
			opts.secure = true;
			opts.sslContext = sslContext;

			socket = IO.socket(serverUrl, opts);

			LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection", "socket has been created for " + serverUrl);

		} catch (URISyntaxException e1) {

			// not a URI
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}

		socket.on("cc_req_regn_status", regnStatusListener);
		socket.on("cc_req_regn_cred", regnCredListener);
		socket.on("cc_regn_succ_status", regnSuccListener);
		socket.on("cc_req_auth_cred", authCredListener);
		socket.on("cc_auth_succ_status", authSuccListener);
		socket.on("cc_school_group_info", schoolGroupInfoListener);
		socket.on("cc_school_group_info_update", schoolGroupInfoUpdateListener);
		socket.on("cc_update", updateListener);
		socket.on("cc_disable_user", disableUserListener);
		socket.on("cc_inv_phone", invalidPhoneListener);
		socket.on("cc_msg", msgListener);
		socket.on("cc_msgack", msgAckListener);
		socket.on("cc_parack", parAckListener);
		socket.on("cc_grp_create_ack", grpCreateAckListener);
		socket.on("cc_grp_join_ack", grpJoinAckListener);
		socket.on("cc_grp_retire_ack", grpRetireAckListener);
		socket.on("cc_grp_leave_ack", grpLeaveAckListener);
		socket.on("cc_grp_gen_pin_ack", grpGenPinAckListener);
		socket.on("cc_resp_studinfo", studInfoListener);
		socket.on("cc_resp_userinfo", userInfoListener);
		socket.on("cc_resp_adinfo", adInfoListener);
		socket.on("cc_resp_adstats", adStatsListener);

		socket.on("connect", connectListener);
		socket.on("disconnect", disconnectListener);
		// A failed connection attempt goes to the same listener as a disconnect, so both clear
		// connected and, with autoReconnect, schedule the 30 s retry.
		socket.on("connect_error", disconnectListener);

		scheduleConnectionCheck(0);

		// settings.initData must run before the getters below, and the static identity fields are
		// overwritten from AppSession on every connect.
		settings = AppSession.getInstance();
		settings.initData(context);
		store = DataStore.getInstance(context);

		phoneNumber = settings.getUserPhone();
		regnNumber = settings.getUserRegCode();
		smsCode = settings.getUserSmsCode();
		imei = settings.getImei();
		userId = settings.getUserKey();
		schools = settings.getSchools();
		// Groups are gathered for every school before the host filter below, so this list spans
		// all stored schools.
		groups = new ArrayList<GroupRecord>();
		if (schools != null) {

			for (int j = 0; j < schools.size(); j++) {

				String sid = schools.get(j).getId();
				ArrayList<GroupRecord> grpsList = store.getAllGroups(sid);
				if (grpsList != null) {
					groups.addAll(grpsList);
				}
			}
		}

		// keep only the schools served by this host
		if (schools != null) {
			// The loop runs backwards so removing an entry does not shift the ones still to be
			// checked. Host and URL are compared as exact strings, so they differ when only one of
			// them has a trailing slash.
			for (int i = schools.size() - 1; i >= 0; i--) {
				if (!schools.get(i).getHost().equals(serverUrl)) {
					schools.remove(i);
				}
			}
		}

		if (messageToConnectionReceiver != null) {

			IntentFilter filter = new IntentFilter("CC_ToConnection");
			registerAppReceiver(messageToConnectionReceiver, 
					filter);
		}

		if (studentTableReceiver != null) {

			IntentFilter filter = new IntentFilter("CC_GetStudentTbl");
			registerAppReceiver(studentTableReceiver, 
					filter);

		}

		if (userTableReceiver != null) {

			IntentFilter filter = new IntentFilter("CC_GetUserTbl");
			registerAppReceiver(userTableReceiver, 
					filter);
		}

		if (fileUploadReceiver != null) {

			IntentFilter upfilter = new IntentFilter("CC_FileUploadToConnection");
			registerAppReceiver(fileUploadReceiver, 
					upfilter);
		}

		if (groupCreateReceiver != null) {

			IntentFilter upfilter = new IntentFilter("CC_GroupCreate");
			registerAppReceiver(groupCreateReceiver, 
					upfilter);

		}

		if (groupJoinReceiver != null) {

			IntentFilter upfilter = new IntentFilter("CC_GroupJoin");
			registerAppReceiver(groupJoinReceiver, 
					upfilter);

		}

		if (groupRetireReceiver != null) {

			IntentFilter upfilter = new IntentFilter("CC_GroupRetire");
			registerAppReceiver(groupRetireReceiver, 
					upfilter);

		}

		if (groupLeaveReceiver != null) {

			IntentFilter upfilter = new IntentFilter("CC_GroupLeave");
			registerAppReceiver(groupLeaveReceiver, 
					upfilter);

		}

		if (groupGenPinReceiver != null) {

			IntentFilter upfilter = new IntentFilter("CC_GroupGenPin");
			registerAppReceiver(groupGenPinReceiver, 
					upfilter);

		}
	}

	/**
	 * Set by connect. When true, a disconnect or connect error schedules a retry in 30 s, and a
	 * successful authentication flushes pending messages, recalls and ad requests; when false
	 * neither happens.
	 */
	private boolean autoReconnect = false;

	/**
	 * Each disconnect or connect error schedules its own check, so several may be pending at once;
	 * each reconnects only if the socket is still disconnected when it fires.
	 */
	private Emitter.Listener disconnectListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			LogConfig.info(LogConfig.Module.MOD_CONNECTION,
					"CC_Connection", "inside onCCIssueWithConnect call");
			connected = false;
			if (autoReconnect) {
				scheduleConnectionCheck(30*1000);
			}
		}
	};

	/**
	 * connected is set here rather than in connect, so the receivers refuse socket sends until the
	 * connect event has arrived.
	 */
	private Emitter.Listener connectListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			LogConfig.info(LogConfig.Module.MOD_CONNECTION,
					"CC_Connection", "inside onCCConnect call for " + socket.toString());
			connected = true;
		}
	};

	/**
	 * Stores ads for one school and then fetches their files. The school comes from sid in the
	 * payload and its server URL is the download base; the ads list is itself a JSON string inside
	 * the payload and is parsed a second time. A JSONException on any ad stops the remaining ads,
	 * the expiry cleanup and the downloads.
	 */
	private Emitter.Listener adInfoListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			LogConfig.info(LogConfig.Module.MOD_CONNECTION,
					"CC_Connection", "inside onCCRespAdInfo call");

			JSONObject data;
			JSONArray adArray;

			try {
				data = new JSONObject(args[0].toString());
				final String sid = data.getString("sid");

				School curSchool = store.getSchool(sid);
				final String baseUrl = curSchool.getServerUrl();

				LogConfig.info(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "json object received: " + data.toString());
				adArray = new JSONArray(data.getString("ads"));
				LogConfig.info(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "number of ads is " + adArray.length());

				for (int i = 0; i < adArray.length(); i++) {
					JSONObject adDetail = adArray.getJSONObject(i);

					long expTime = adDetail.getLong("exptime");

					AdItem ad = new AdItem(adDetail.getInt("adid"),
							sid, adDetail.getString("adtitle"),
							adDetail.getString("adtext"),
							adDetail.getString("adimg"),
							adDetail.getString("adfile"),
							adDetail.getString("adlink"),
							adDetail.getInt("maxcnt"),
							adDetail.getInt("curcnt"), 0,
							0, adDetail.getInt("type"),
							adDetail.getInt("pri"), expTime,
							adDetail.getInt("flags"));

					store.addAd(ad);
				}

				// Cleanup runs after the new ads are stored, once for each ad response.
				store.deleteExpiredAds();

				// Downloads are posted to the main looper and walk the array again; an ad with an
				// empty adimg or adfile gets no request for that file. For adimg "i.png" the URL
				// is base + "ad/img/name/i.png" and the file goes to the app's files directory.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					            @Override      
					            public void run() {
									try {
								
										for (int i = 0; i < adArray.length(); i++) {

											JSONObject adDetail = adArray.getJSONObject(i);

											if (!adDetail.getString("adimg").isEmpty())
												downloadAdFile("img", adDetail.getString("adimg"),
														baseUrl);

											if (!adDetail.getString("adfile").isEmpty())
												downloadAdFile("doc", adDetail.getString("adfile"),
														baseUrl);
										}
									} catch (JSONException ex) {
										LogConfig.error(LogConfig.Module.MOD_CONNECTION,
												"CC_Connection", "JSON Exception");
									}
								}
							});
			} catch (JSONException e1) {
				LogConfig.error(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "JSON Exception");
				return;
			}
		}
	};

	/**
	 * Parses and logs the ad stats reply; nothing is stored and no ack goes back.
	 */
	private Emitter.Listener adStatsListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			LogConfig.info(LogConfig.Module.MOD_CONNECTION,
					"CC_Connection", "inside onCCRespAdStats call");

			JSONObject data;

			try {
				data = new JSONObject(args[0].toString());
				LogConfig.info(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "json object received: " + data.toString());

			} catch (JSONException e1) {
				LogConfig.error(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "JSON Exception");
				return;
			}

		}
	};

	/**
	 * Saves each student from the reply with the group and school ids taken from the outer object.
	 * AppSession.studentsLoaded becomes 1 only after every entry is saved; a bad entry leaves the
	 * earlier ones saved and the flag unchanged.
	 */
	private Emitter.Listener studInfoListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			LogConfig.info(LogConfig.Module.MOD_CONNECTION,
					"CC_Connection", "inside onCCRespStudInfo call");

			JSONObject data;
			JSONArray studArray;

			try {
				data = new JSONObject(args[0].toString());

				LogConfig.info(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "json object received: " + data.toString());
				studArray = new JSONArray(data.getString("students"));
				LogConfig.info(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "number of students is " + studArray.length());

				for (int i = 0; i < studArray.length(); i++) {
					JSONObject studDetail = studArray.getJSONObject(i);
					settings.saveDirectoryStudent(studDetail.getString("studid"),
							studDetail.getString("fname"),
							studDetail.getString("lname"),
							data.getString("gid"),
							data.getString("sid"),
							studDetail.getString("uid1"),
							studDetail.getString("uid2"));
				}
				AppSession.studentsLoaded = 1;
			} catch (JSONException e1) {
				LogConfig.error(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "JSON Exception");
			}

		}
	};

	/**
	 * Same flow as studInfoListener for users, ending with AppSession.staffLoaded set to 1 once
	 * every entry is saved.
	 */
	private Emitter.Listener userInfoListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			LogConfig.info(LogConfig.Module.MOD_CONNECTION,
					"CC_Connection", "inside onCCRespUserInfo call");

			JSONObject data;
			JSONArray teacherArray;

			try {
				data = new JSONObject(args[0].toString());

				LogConfig.info(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "json object received: " + data.toString());
				teacherArray = new JSONArray(data.getString("users"));
				LogConfig.info(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "number of teachers is " + teacherArray.length());

				for (int i = 0; i < teacherArray.length(); i++) {
					JSONObject teachDetail = teacherArray.getJSONObject(i);
					settings.saveDirectoryUser(teachDetail.getString("uid"),
							teachDetail.getString("fname"),
							teachDetail.getString("lname"),
							data.getString("gid"),
							data.getString("sid"));
				}
				AppSession.staffLoaded = 1;
			} catch (JSONException e1) {
				LogConfig.error(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "JSON Exception");
			}

		}
	};

	/**
	 * First step of registration: the server asks for status and sends a seqnum. The handler keeps
	 * that seqnum in regSeq, for sendRegnCred, and in lastRegnSeq, for invalidPhoneListener, then
	 * answers on cc_regn_status with the stored registration number, phone number and imei. The
	 * payload is parsed twice, once to log it and once to read it; a parse failure either time
	 * sends nothing.
	 */
	private Emitter.Listener regnStatusListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			LogConfig.info(LogConfig.Module.MOD_CONNECTION,
					"CC_Connection", "inside onCCReqRegnStatus call for " + socket.toString());

			JSONObject js;

			try {
				js = new JSONObject(args[0].toString());
				LogConfig.info(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "json object received: " + js.toString());
			} catch (JSONException e1) {
				LogConfig.error(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "JSON Exception");
				return;
			}

			JSONObject seq = new JSONObject();
			try {
				JSONObject obj = new JSONObject(args[0].toString());

				regSeq = obj.getString("seqnum");
				lastRegnSeq = regSeq;
				seq.put("seqnum", regSeq);
				seq.put("regnum", regnNumber);
				seq.put("phonenum", phoneNumber);
				seq.put("imei", imei);

			} catch (JSONException e) {
				LogConfig.error(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "JSON Exception");
				return;
			}

			socket.emit("cc_regn_status", seq.toString());
			LogConfig.info(LogConfig.Module.MOD_CONNECTION,
					"CC_Connection", "sent cc_reg_status");
			LogConfig.info(LogConfig.Module.MOD_CONNECTION,
					"CC_Connection", seq.toString());

		}
	};

	/**
	 * The server assigns a registration number and seqnum. Both are stored, the number also in
	 * AppSession, before sendRegnCred runs, because sendRegnCred reads regSeq and regnNumber from
	 * the fields and would otherwise send the previous values. The SMS code comes from AppSession.
	 */
	private Emitter.Listener regnCredListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			LogConfig.info(LogConfig.Module.MOD_CONNECTION,
					"CC_Connection", "inside onCCReqRegnCred call");

			JSONObject js;

			try {
				js = new JSONObject(args[0].toString());
				LogConfig.info(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "json object received: " + js.toString());
			} catch (JSONException e1) {
				LogConfig.error(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "JSON Exception");
				return;
			}

			JSONObject seq;
			String regSeqJS;
			String regNumJS;
			try {
				seq = new JSONObject(args[0].toString());
				regSeqJS = seq.getString("seqnum");
				regNumJS = seq.getString("regnum");
				settings.setUserRegCode(regNumJS);
				regnNumber = regNumJS;
				regSeq = regSeqJS;
			} catch (JSONException e) {
				LogConfig.error(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "JSON Exception");
				return;
			}

			sendRegnCred(settings.getUserSmsCode());
		}
	};

	/**
	 * Completes registration: stores the user id, user record, the school and its groups, queues
	 * the school icon download, then acks with seqnum and uid. Every read happens inside one try,
	 * so a missing key anywhere skips the rest, including the ack. The saved name is first and
	 * last name joined by one space, so "A" and "B" give "A B".
	 */
	private Emitter.Listener regnSuccListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			LogConfig.info(LogConfig.Module.MOD_CONNECTION,
					"CC_Connection", "inside onCCRegnSuccStatus call");

			JSONObject js;

			try {
				js = new JSONObject(args[0].toString());
				LogConfig.info(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "json object received: " + js.toString());

				userId = js.getString("uid");

				String userPhone = settings.getUserPhone();
				String userSmsCode = settings.getUserSmsCode();
				String userRegCode = settings.getUserRegCode();
				int userState = settings.getUserStatus();

				store.updateUserRecord(64, null);
				settings.saveUserRecord(userId, 
						js.getString("ufname") + " " + js.getString("ulname"), userPhone, userSmsCode, userRegCode,
						userState,
						js.getInt("utype"));

				settings.saveSchool(js.getString("sid"),
						js.getInt("stype"), 
						js.getString("sname"),
						js.getString("url"),
						js.getString("fileserver"),
						js.getString("icon"),
						js.getInt("sflag"),
						js.getString("saddr"),
						js.getString("sadsurl"),
						js.getString("sprin"),
						js.getString("sphone"),
						js.getString("semail"),
						js.getString("scity"),
						js.getString("sstate"),
						js.getString("scountry"));

				final String sid = js.getString("sid");

				JSONArray groupsArray = new JSONArray(js.getString("groups"));
				LogConfig.info(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "number of groups is " + groupsArray.length());
				for (int i = 0; i < groupsArray.length(); i++) {
					JSONObject groupsDetail = groupsArray.getJSONObject(i);
					settings.saveGroup(groupsDetail.getString("groupid"),
							groupsDetail.getString("groupname"),
							groupsDetail.getString("groupdesc"),
							groupsDetail.getString("gparent"),
							js.getString("sid"),
							groupsDetail.getString("grouppass"),
							groupsDetail.getString("gownerid"),
							groupsDetail.getString("gownfn"),
							groupsDetail.getString("gownln"),
							groupsDetail.getInt("gtype"));
				}

				// The icon comes from the school's file server rather than its API URL:
				// downloadThumbnail builds fileserver + sid + "/thumbs/" + icon. An empty icon
				// name starts no download.
				final String fs = js.getString("fileserver");
				final String img = js.getString("icon");

				if (img != null && !img.equals("")) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						            @Override      
						            public void run() {
										downloadThumbnail(img, fs, sid);
									}
								});
				}
			} catch (JSONException e1) {
				LogConfig.error(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "JSON Exception");
				return;
			}

			JSONObject seq = new JSONObject();
			try {
				JSONObject obj = new JSONObject(args[0].toString());
				String sqNum = obj.getString("seqnum");

				seq.put("seqnum", sqNum);
				seq.put("uid", userId);

			} catch (JSONException e) {
				LogConfig.error(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "JSON Exception");
				return;
			}

			socket.emit("cc_regn_succack", seq.toString());
			LogConfig.info(LogConfig.Module.MOD_CONNECTION,
					"CC_Connection", "sent cc_regn_succack");
			LogConfig.info(LogConfig.Module.MOD_CONNECTION,
					"CC_Connection", seq.toString());
		}
	};

	/**
	 * Reconciles every stored school, of any host, and their groups with the server's full list,
	 * then acks with seqnum and uid. Schools and groups the server sends but the store lacks are
	 * saved; stored ones the server omits are kept but flagged, schools with bit 1 and groups with
	 * 0x4000. Only the store changes; the schools and groups fields keep what connect loaded. A
	 * JSONException stops midway, leaving earlier updates applied, and sends no ack.
	 */
	private Emitter.Listener updateListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			LogConfig.info(LogConfig.Module.MOD_CONNECTION,
					"CC_Connection", "inside onCCUpdate call");

			// Compare schools list with that received from server
			ArrayList<School> schoolsLocal = store.getAllSchools();
			// When the store holds no schools, schoolSeen stays null but localSchoolsCount stays
			// 0, so the loops that index it never run.
			int localSchoolsCount = 0;
			boolean[] schoolSeen = null;
			if (schoolsLocal != null) {
				localSchoolsCount = schoolsLocal.size();
				schoolSeen = new boolean[localSchoolsCount];
			}

			JSONObject data;
			int numSchools;
			JSONArray schoolsArray;

			try {
				data = new JSONObject(args[0].toString());

				LogConfig.info(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "json object received: " + data.toString());
				// The loops trust numscls and numgrps rather than the array lengths; a count
				// larger than its array makes getJSONObject throw and ends the whole update
				// without an ack.
				numSchools = data.getInt("numscls");
				schoolsArray = new JSONArray(data.getString("schools"));

				if (schoolsLocal != null) {

					for (int i = 0; i < numSchools; i++) {
						JSONObject schoolDetail = schoolsArray.getJSONObject(i);
						boolean schoolFound = false;
						for (int j = 0; j < localSchoolsCount; j++) {
							if (schoolsLocal.get(j).getId()
									.equals(schoolDetail.getString("sid"))) {
								schoolSeen[j] = true;
								schoolFound = true;
								// Merge of server and local flags: local bits are kept, while bit
								// 1 and bit 0x100 follow the server. Server 0x0 with local 0x101
								// gives 0x101 & ~1 = 0x100, then 0x100 is cleared, leaving 0x0;
								// server 0x101 with local 0x4 gives 0x105.
								int flags = schoolDetail.getInt("sflag");
								int serverDisabledBit = flags & 0x100;
								int currentDbFlags = schoolsLocal.get(j).stateFlags;
								if ((flags & 1) == 1) {
									flags |= currentDbFlags;
								}
								else {
									flags = (flags | currentDbFlags) & ~1;
								}

								if (serverDisabledBit != 0x100) {
									flags &= ~0x100;
								}

								// Update the state flag and the school type
								store.updateSchoolFlag(schoolsLocal.get(j).getId(), 
										flags);
								store.updateSchoolType(schoolsLocal.get(j).getId(), 
										schoolDetail.getInt("stype"));
								break;
							} 
						}

						if (!schoolFound) {

							// implies new school being added
							LogConfig.info(
									LogConfig.Module.MOD_CONNECTION,
									"CC_Connection", 
									"Added new school1 "
											+ schoolDetail.getString("sid"));
							settings.saveSchool(schoolDetail.getString("sid"),
									schoolDetail.getInt("stype"), 
									schoolDetail.getString("sname"),
									schoolDetail.getString("url"),
									schoolDetail.getString("fileserver"),
									schoolDetail.getString("icon"),
									schoolDetail.getInt("sflag"),
									schoolDetail.getString("saddr"),
									schoolDetail.getString("sadsurl"),
									schoolDetail.getString("sprin"),
									schoolDetail.getString("sphone"),
									schoolDetail.getString("semail"),
									schoolDetail.getString("scity"),
									schoolDetail.getString("sstate"),
									schoolDetail.getString("scountry"));
						}
					}

					// Bit 1 set here is the same bit the merge above clears when the server lists
					// the school again without it.
					for (int j = 0; j < localSchoolsCount; j++) {
						if (!schoolSeen[j]) {
							// implies stale school
							LogConfig.info(
									LogConfig.Module.MOD_CONNECTION,
									"CC_Connection", 
									"Setting stale school " + schoolsLocal.get(j).getId());
							int flags = schoolsLocal.get(j).stateFlags;
							flags |= 1;
							store.updateSchoolFlag(schoolsLocal.get(j).getId(), flags);
						}
					}
				} else {

					for (int i = 0; i < numSchools; i++) {
						JSONObject schoolDetail = schoolsArray.getJSONObject(i);
						settings.saveSchool(schoolDetail.getString("sid"),
								schoolDetail.getInt("stype"), 
								schoolDetail.getString("sname"),
								schoolDetail.getString("url"),
								schoolDetail.getString("fileserver"),
								schoolDetail.getString("icon"),
								schoolDetail.getInt("sflag"),
								schoolDetail.getString("saddr"),
								schoolDetail.getString("sadsurl"),
								schoolDetail.getString("sprin"),
								schoolDetail.getString("sphone"),
								schoolDetail.getString("semail"),
								schoolDetail.getString("scity"),
								schoolDetail.getString("sstate"),
								schoolDetail.getString("scountry"));

						// implies new school being added
						LogConfig.info(LogConfig.Module.MOD_CONNECTION,
								"CC_Connection", "Added new school2 "
										+ schoolDetail.getString("sid"));
					}
				}

				// Compare each school's groups with the local ones
				for (int i = 0; i < numSchools; i++) {

					JSONObject schoolDetail = schoolsArray.getJSONObject(i);
					int numGroups = schoolDetail.getInt("numgrps");
					JSONArray groupsArray = new JSONArray(schoolDetail.getString("groups"));

					ArrayList<GroupRecord> groupsLocal = store.getAllGroups
							(schoolDetail.getString("sid"));
					// If no groups are stored for this school, every server group is saved as new;
					// otherwise groups are matched by id the same way schools are.
					if (groupsLocal != null) {
						boolean[] groupsSeen = new boolean[groupsLocal.size()];

						for (int j = 0; j < numGroups; j++) {
							JSONObject groupDetail = groupsArray.getJSONObject(j);
							boolean groupFound = false;
							for (int k = 0; k < groupsLocal.size(); k++) {
								if (groupsLocal.get(k).getId()
										.equals(groupDetail.getString("groupid"))) {
									groupsSeen[k] = true;
									groupFound = true;
									// The mask 0xbfff clears bit 0x4000 and also any bit above
									// 0xffff; 0x4003 becomes 0x3.
									store.updateGroupFlag(groupsLocal.get(k).getId(),
											groupsLocal.get(k).flags & 0xbfff);
									break;
								}
							}

							if (!groupFound) {
								// implies new group being added
								LogConfig.info(LogConfig.Module.MOD_CONNECTION,
										"CC_Connection", "Added new group1 "
												+ groupDetail.getString("groupid"));
								settings.saveGroup(
										groupDetail.getString("groupid"),
										groupDetail.getString("groupname"),
										groupDetail.getString("groupdesc"),
										groupDetail.getString("gparent"),
										schoolDetail.getString("sid"), 
										groupDetail.getString("grouppass"),
										groupDetail.getString("gownerid"),
										groupDetail.getString("gownfn"),
										groupDetail.getString("gownln"),
										groupDetail.getInt("gtype"));
							}
						}

						for (int l = 0; l < groupsLocal.size(); l++) {
							if (!groupsSeen[l]) {
								// implies stale group
								LogConfig.info(LogConfig.Module.MOD_CONNECTION,
										"CC_Connection", "Setting stale group1 "
												+ groupsLocal.get(l).getId());
								store.updateGroupFlag(groupsLocal.get(l).getId(),
										groupsLocal.get(l).flags | 0x4000);
							}
						}

					} else {
						for (int j = 0; j < numGroups; j++) {
							JSONObject groupDetail = groupsArray.getJSONObject(j);

							settings.saveGroup(
									groupDetail.getString("groupid"),
									groupDetail.getString("groupname"),
									groupDetail.getString("groupdesc"),
									groupDetail.getString("gparent"),
									schoolDetail.getString("sid"),
									groupDetail.getString("grouppass"),
									groupDetail.getString("gownerid"),
									groupDetail.getString("gownfn"),
									groupDetail.getString("gownln"),
									groupDetail.getInt("gtype"));

							LogConfig.info(LogConfig.Module.MOD_CONNECTION,
									"CC_Connection", "Added new group2 "
											+ groupDetail.getString("groupid"));
						}
					}

				}

				// Set all groups of stale schools to stale
				for (int i = 0; i < localSchoolsCount; i++) {

					// Groups of a school absent from the server list are all flagged 0x4000 here,
					// since the per-school pass above only visits schools the server sent.
					if (!schoolSeen[i]) {

						ArrayList<GroupRecord> groupsLocal = store.getAllGroups
								(schoolsLocal.get(i).getId());

						if (groupsLocal != null) {

							for (int l = 0; l < groupsLocal.size(); l++) {
								LogConfig.info(
										LogConfig.Module.MOD_CONNECTION,
										"CC_Connection", 
										"Setting stale group3 " +
												groupsLocal.get(l).getId());
								store.updateGroupFlag(groupsLocal.get(l).getId(),
										groupsLocal.get(l).flags | 0x4000);
							}
						}
					}
				}

			} catch (JSONException e) {
				LogConfig.error(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "JSON Exception");
				return;
			}

			// The ack is built from a fresh parse of the payload and sent only when the whole
			// reconciliation ran without a JSONException.
			JSONObject seq = new JSONObject();
			try {
				JSONObject obj = new JSONObject(args[0].toString());
				String sqNum = obj.getString("seqnum");

				seq.put("seqnum", sqNum);
				seq.put("uid", userId);

			} catch (JSONException e) {
				LogConfig.error(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "JSON Exception");
				return;
			}

			socket.emit("cc_update_ack", seq.toString());
			LogConfig.info(LogConfig.Module.MOD_CONNECTION,
					"CC_Connection", "sent cc_update_ack");
			LogConfig.info(LogConfig.Module.MOD_CONNECTION,
					"CC_Connection", seq.toString());
		}
	};

	/**
	 * Saves one school's group list through saveGroupToList, passing empty strings for the four
	 * fields between sid and gtype, and sets the static userId from the payload. The ack carries
	 * only the seqnum, unlike the update and registration acks that add uid.
	 */
	private Emitter.Listener schoolGroupInfoListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			LogConfig.info(LogConfig.Module.MOD_CONNECTION,
					"CC_Connection", "inside onCCSchoolGroupInfo call");

			JSONObject js;

			try {
				js = new JSONObject(args[0].toString());
				LogConfig.info(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "json object received: " + js.toString());

				userId = js.getString("uid");

				JSONArray groupsArray = new JSONArray(js.getString("groups"));
				LogConfig.info(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "number of groups is " + groupsArray.length());
				for (int i = 0; i < groupsArray.length(); i++) {
					JSONObject groupsDetail = groupsArray.getJSONObject(i);
					settings.saveGroupToList(groupsDetail.getString("groupid"),
							groupsDetail.getString("groupname"),
							groupsDetail.getString("groupdesc"),
							groupsDetail.getString("gparent"),
							js.getString("sid"),
							"",
							"",
							"",
							"",
							groupsDetail.getInt("gtype"));
				}
			} catch (JSONException e1) {
				LogConfig.error(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "JSON Exception");
				return;
			}

			JSONObject seq = new JSONObject();
			try {
				JSONObject obj = new JSONObject(args[0].toString());
				String sqNum = obj.getString("seqnum");

				seq.put("seqnum", sqNum);

			} catch (JSONException e) {
				LogConfig.error(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "JSON Exception");
				return;
			}

			socket.emit("cc_schoolgrpinfo_ack", seq.toString());
			LogConfig.info(LogConfig.Module.MOD_CONNECTION,
					"CC_Connection", "sent cc_schoolgrpinfo_ack");
			LogConfig.info(LogConfig.Module.MOD_CONNECTION,
					"CC_Connection", seq.toString());
		}
	};

	/**
	 * Syncs one school's group list: server groups missing from getGroupListForSchool are saved,
	 * and stored groups the server omits are deleted outright rather than flagged as
	 * updateListener does. After the ack a CC_RestartConn broadcast goes out. A JSONException
	 * skips both.
	 */
	private Emitter.Listener schoolGroupInfoUpdateListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			LogConfig.info(LogConfig.Module.MOD_CONNECTION,
					"CC_Connection", "inside onCCSchoolGroupInfoUpdate call");

			JSONObject js;
			JSONArray groupsArray;

			try {
				js = new JSONObject(args[0].toString());

				LogConfig.info(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "json object received: " + js.toString());

				groupsArray = new JSONArray(js.getString("groups"));

				// Check if any groups have been left or removed from the server
				ArrayList<GroupRecord> grpsListDB = 
						store.getGroupListForSchool(js.getString("sid"));
				if (grpsListDB != null){

					boolean[] groupsSeen = new boolean[grpsListDB.size()];

					for (int i = 0; i < groupsArray.length(); i++) {

						JSONObject groupDetail = groupsArray.getJSONObject(i);
						boolean groupFound = false;
						for (int k = 0; k < grpsListDB.size(); k++) {
							if (grpsListDB.get(k).getId().
									equals(groupDetail.getString("groupid"))) {
								groupsSeen[k] = true;
								groupFound = true;
								break;
							}
						}

						if (!groupFound){

							// implies new group being added
							LogConfig.info(
									LogConfig.Module.MOD_CONNECTION,
									"CC_Connection", "Added new group " +
											groupDetail.getString("groupid"));
							settings.saveGroupToList(groupDetail.getString(
									"groupid"),
									groupDetail.getString("groupname"),
									groupDetail.getString("groupdesc"),
									groupDetail.getString("gparent"),
									js.getString("sid"),
									"",
									"",
									"",
									"",
									groupDetail.getInt("gtype"));
						}
					}

					for (int l = 0; l < grpsListDB.size(); l++) {
						if (!groupsSeen[l]) {
							// implies stale group
							LogConfig.info(LogConfig.Module.MOD_CONNECTION,
									"CC_Connection", "Deleting group " +
											grpsListDB.get(l).getId());
							store.deleteGroupFromList(grpsListDB.get(l).getId());
						}
					}
				}
				else {
					for (int i = 0; i < groupsArray.length(); i++) {
						JSONObject groupDetail = groupsArray.getJSONObject(i);
						settings.saveGroupToList(groupDetail.getString(
								"groupid"),
								groupDetail.getString("groupname"),
								groupDetail.getString("groupdesc"),
								groupDetail.getString("gparent"),
								js.getString("sid"),
								"",
								"",
								"",
								"",
								groupDetail.getInt("gtype"));

						// implies new group being added
						LogConfig.info(
								LogConfig.Module.MOD_CONNECTION,
								"CC_Connection", "Added new group " +
										groupDetail.getString("groupid"));
					}
				}
			} catch (JSONException e1) {
				LogConfig.error(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "JSON Exception");
				return;
			}

			JSONObject seq = new JSONObject();
			try {
				JSONObject obj = new JSONObject(args[0].toString());
				String sqNum = obj.getString("seqnum");

				seq.put("seqnum", sqNum);

			} catch (JSONException e) {
				LogConfig.error(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "JSON Exception");
				return;
			}

			socket.emit("cc_schoolgrpinfoupdate_ack", seq.toString());
			LogConfig.info(LogConfig.Module.MOD_CONNECTION,
					"CC_Connection", "sent cc_schoolgrpinfoupdate_ack");
			LogConfig.info(LogConfig.Module.MOD_CONNECTION,
					"CC_Connection", seq.toString());

			sendRestartConnection();
		}
	};

	/**
	 * Answers the server's auth challenge on cc_auth_cred with seqnum, user id and cresp. cresp
	 * comes from settings.encryptField given a key from AesCipher.sha256Hex over the user id, the
	 * static registration number and the trimmed cstr challenge, and is trimmed again. A missing
	 * seqnum or cstr sends nothing.
	 */
	private Emitter.Listener authCredListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			LogConfig.info(LogConfig.Module.MOD_CONNECTION,
					"CC_Connection", "inside onCCReqAuthCred call");

			JSONObject js;

			try {
				js = new JSONObject(args[0].toString());
				LogConfig.info(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "json object received: " + js.toString());
			} catch (JSONException e1) {
				LogConfig.error(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "JSON Exception");
				return;
			}

			JSONObject seq = new JSONObject();
			JSONObject obj;
			String keyStr;

			try {
				obj = new JSONObject(args[0].toString());
				seq.put("seqnum", obj.getString("seqnum"));
				seq.put("uid", userId);
				keyStr = "";

			} catch (JSONException e) {
				LogConfig.error(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "JSON Exception");
				return;
			}

			try {
				keyStr = AesCipher.sha256Hex(userId, 32);
			} catch (Exception ex) {
				// the empty key is used
			}

			String challenge;
			String cresp;

			try {
				challenge = obj.getString("cstr").trim();
				cresp = "empty";
			} catch (JSONException e) {
				LogConfig.error(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "JSON Exception");
				return;
			}

			try {
				cresp = settings.encryptField(keyStr, regnNumber, challenge);
				cresp = cresp.trim();

			} catch (Exception ex) {
				// the previous response value is sent
			}

			try {
				seq.put("cresp", cresp);
			} catch (JSONException e) {
				LogConfig.error(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "JSON Exception");
				return;
			}

			socket.emit("cc_auth_cred", seq.toString());
			LogConfig.info(LogConfig.Module.MOD_CONNECTION,
					"CC_Connection", "sent cc_auth_cred");
		}
	};

	/**
	 * Runs the post-login work only when autoReconnect is set: resend pending messages, retry
	 * recalls, then ask for ads. The payload is parsed only to log it. Schools with bit 0x100 in
	 * their flags are skipped.
	 */
	private Emitter.Listener authSuccListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			LogConfig.info(LogConfig.Module.MOD_CONNECTION,
					"CC_Connection", "inside onCCAuthSuccStatus call");

			JSONObject js;

			try {
				js = new JSONObject(args[0].toString());
				LogConfig.info(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "json object received: " + js.toString());

				if (autoReconnect) {
					LogConfig.info(LogConfig.Module.MOD_CONNECTION,
							"CC_Connection", "onCCAuthSuccStatus: sending old pending messages");

					sendPendingMessages();
					retryRecallMessages();

					if (schools != null) {
						// Ad stats for both modes go out once per authentication, before the first
						// ad request, and each school needing ads gets a prio and a norm request.
						// hasExpiredAds takes no school id, so one expired ad makes every enabled
						// school ask: with three schools, one disabled, that is two stats emits
						// and four ad requests.
						boolean allAdsRequested = false;
						for (int i = 0; i < schools.size(); i++) {
							School curSchool = schools.get(i);
							String schoolId = curSchool.getId();

							// If this school has been disabled do not proceed with an ad request:
							if ((curSchool.getFlags() & 0x100) != 0) {
								continue;
							}

							// if there are no ads for this school or there are expired ads:
							if (store.hasNoAdsForSchool(schoolId) || store.hasExpiredAds()) {
								if (!allAdsRequested) {
									allAdsRequested = true;
									updateAdStats("prio");
									updateAdStats("norm");
								}
								requestAds(schoolId, "prio");
								requestAds(schoolId, "norm");
							}
						}
					}
				}
			} catch (JSONException e1) {
				LogConfig.error(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "JSON Exception");
				return;
			}
		}
	};

	/**
	 * Flags every stored group, of any school, with 0x4000 through getAllGroups(null), then acks
	 * with seqnum and uid. User and school records are left as they are.
	 */
	private Emitter.Listener disableUserListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			LogConfig.info(LogConfig.Module.MOD_CONNECTION,
					"CC_Connection", "inside onCCDisableUser call");

			JSONObject js;

			try {
				js = new JSONObject(args[0].toString());
				LogConfig.info(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "json object received: " + js.toString());
				ArrayList<GroupRecord> grpsListDB = 
						store.getAllGroups(null);
				if (grpsListDB != null) {
					for (int i = 0; i < grpsListDB.size(); i++) {
						LogConfig.info(LogConfig.Module.MOD_CONNECTION,
								"CC_Connection", "Disabling group " +
										grpsListDB.get(i).getId());
						store.updateGroupFlag(grpsListDB.get(i).getId(),
								grpsListDB.get(i).flags | 0x4000);
					}
				}
			} catch (JSONException e1) {
				LogConfig.error(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "JSON Exception");
				return;
			}

			JSONObject seq = new JSONObject();
			try {
				JSONObject obj = new JSONObject(args[0].toString());
				String seqnum = obj.getString("seqnum");

				seq.put("seqnum", seqnum);
				seq.put("uid", userId);
			} catch (JSONException e) {
				LogConfig.error(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "JSON Exception");
				return;
			}

			socket.emit("cc_disable_user_ack", seq.toString());
			LogConfig.info(LogConfig.Module.MOD_CONNECTION,
					"CC_Connection", "sent cc_disable_user_ack");
			LogConfig.info(LogConfig.Module.MOD_CONNECTION,
					"CC_Connection", seq.toString());
		}
	};

	/**
	 * Handles one incoming message. It parses flags and version, decides whether the message is
	 * for this user, branches on the control bits, stores and counts it, acks it on cc_msgack, and
	 * raises a notification when something new was stored. The ack is skipped on the early
	 * returns: a decrypt failure, a reply whose parent is not stored, or a JSON error.
	 */
	private Emitter.Listener msgListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
					"inside onCCMsg call");

			JSONObject msg;

			try {
				boolean forMe = false;
				boolean recalled = false;
				boolean notifyUser = false;
				msg = new JSONObject(args[0].toString());
				LogConfig.info(LogConfig.Module.MOD_CONNECTION, 
						"CC_Connection", "json object received: " + msg.toString());

				// An empty flags string gives 0; a non-numeric one is logged and also treated as
				// 0, so the message takes the ordinary-message branch.
				int msgFlag = 0;
				try{
					if ((msg.getString("flags") != null) &&
							(!msg.getString("flags").equals(""))){
						msgFlag = Integer.parseInt(msg.getString("flags"));
					}
				}
				catch (NumberFormatException nfe){

					LogConfig.error(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
							"Flags could not be converted: " +
									msg.getString("flags"));
					msgFlag = 0;
				}

				String msgGid = msg.getString("gid");
				String msgRuid = msg.getString("r_uid");
				String sender = msg.getString("uid");
				String msgRgid = msg.getString("r_gid");
				String msgMgid = msg.getString("m_gid");

				// A message sent by this user is not stored, but control still falls through to
				// the ack below.
				if (userId.equals(sender)) {
					LogConfig.warn(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
							"MY MSG HAS COME BACK TO ME !! MSGID: " +
									msg.getString("msgid") +
									" GID: " + msg.getString("gid"));
				}
				else {

					// forMe is true when this user is the r_uid, r_gid or m_gid value, or when gid
					// matches any group loaded by connect.
					if (userId.equals(msgRuid) ||
							userId.equals(msgRgid) ||
							userId.equals(msgMgid)){
						forMe = true;
					}

					for (int j = 0; j < groups.size(); j++) {
						if (groups.get(j).getId().equals(msgGid)) {
							forMe = true;
						}
					}

					// Version parsing mirrors the flags parsing; below, content is decrypted only
					// when the version is 1 or lower.
					int version = 0;
					try{
						if ((msg.getString("ver") != null) &&
								(!msg.getString("ver").equals(""))){
							version = Integer.parseInt(msg.getString("ver"));
						}
					}
					catch (NumberFormatException nfe){

						LogConfig.error(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
								"Version could not be converted: " +
										msg.getString("ver"));
						version = 0;
					}

					// The control bits are tested in order 0x1000 recall, 0x2000 new event, 0x4000
					// event update, 0x8000 event delete, so a message with several bits takes only
					// the first branch that matches; anything else is an ordinary message or
					// reply.
					if (forMe == true){

						String sid = msg.getString("sid");

						if ((msgFlag & 0x1000) > 0) {

							long timestamp = Long.parseLong(msg.getString("timestamp"));

							// store the recall message in the table
							MessageRecord recallMsg = new MessageRecord(
									msg.getString("msgid"),
									msg.getString("pmsgid"),
									msg.getString("content"),
									msg.getString("filename"),
									msg.getString("uid"),
									msg.getString("gid"),
									msg.getString("r_gid"),
									msg.getString("m_gid"),
									msg.getString("r_uid"),
									msg.getString("sid"),
									0,
									0,
									msg.getString("from_name"),
									msg.getString("to_name"),
									timestamp, version,
									msgFlag,
									msg.getInt("msgtype"));
							// The recall record is stored before recallMessage runs, so if its
							// target is not found yet, retryRecallMessages tries again after a
							// later authentication.
							store.addMessage(recallMsg);
							recallMessage(recallMsg);

							recalled = true;
						}
						else if ((msgFlag & 0x2000) > 0) {

							// For versions above 1, or empty content, scontent stays empty and no
							// event is created, though the message is still acked.
							long timestamp = Long.parseLong(msg.getString("timestamp"));
							String scontent = "";

							if (version <= 1) {

								String content = msg.getString("content");

								if ((content != null) && !content.trim().isEmpty()) {

									try {

										scontent = AppSession.decryptString(
														msg.getString("msgid"),
														content);

									}
									catch (Exception e) {
										LogConfig.error(LogConfig.Module.MOD_MSG_LIST, 
												"CC_Connection", "Decrypt Exception");
										return;
									}
								}
							}

							if (scontent != "") {

								CalendarEvent event = settings.fromJson(scontent);
								if(event != null) {
									event.setFlags(4096);

									// store message in the table
									MessageRecord eventMsg = new MessageRecord(
																	msg.getString("msgid"),
																	msg.getString("pmsgid"),
																	msg.getString("content"),
																	msg.getString("filename"),
																	msg.getString("uid"),
																	msg.getString("gid"),
																	msg.getString("r_gid"),
																	msg.getString("m_gid"),
																	msg.getString("r_uid"),
																	msg.getString("sid"),
																	0,
																	0,
																	msg.getString("from_name"),
																	msg.getString("to_name"),
																	timestamp, version,
																	msgFlag,
																	msg.getInt("msgtype"));

									// Message and event are saved together; the event counter and
									// notification follow only if the store accepts them.
									if(store.addMessageWithEvent(eventMsg, event)) {

										store.incrementSchoolCounter(sid, "num_evnt");
										notifyUser = true;
									}
								}
							}
						}
						else if ((msgFlag & 0x4000) > 0){

							// content is declared here so updateEvent below receives the raw
							// encrypted text alongside the decrypted event.
							String content = "";
							String scontent = "";

							if (version <= 1) {

								content = msg.getString("content");

								if ((content != null) && !content.trim().isEmpty()) {

									try {

										scontent = AppSession.decryptString(
														msg.getString("msgid"),
														content);

									}
									catch (Exception e) {
										LogConfig.error(LogConfig.Module.MOD_MSG_LIST, 
												"CC_Connection", "Decrypt Exception");
										return;
									}
								}
							}

							if (scontent != "") {

								CalendarEvent event = settings.fromJson(scontent);
								if(event != null) {

									event.setFlags(4096);

									// The update is keyed by the event's own key from the
									// decrypted JSON, not by this message's id, and is counted and
									// notified like a new event.
									store.updateEvent(event.getKey(), content, event);

									store.incrementSchoolCounter(sid, "num_evnt");
									notifyUser = true;
								}
							}
						}
						else if ((msgFlag & 0x8000) > 0) {

							String scontent = "";

							if (version <= 1) {

								String content = msg.getString("content");

								if ((content != null) && !content.trim().isEmpty()) {

									try {

										scontent = AppSession.decryptString(
														msg.getString("msgid"),
														content);

									}
									catch (Exception e) {
										LogConfig.error(LogConfig.Module.MOD_MSG_LIST, 
												"CC_Connection",
												"Decrypt Exception");
										return;
									}
								}
							}

							if(scontent != ""){
								CalendarEvent event = settings.fromJson(scontent);
								if(event != null) {
									// A delete removes the message and events for the decrypted
									// event key; it sets no counter and no notification.
									store.deleteMessageWithEvents(event.getKey());
								}
							}
						}
						else {

							// A reply whose parent message is not stored is dropped and returns
							// before the ack, so the server gets no confirmation for it.
							String pmsgid = msg.getString("pmsgid");

							if ((pmsgid != null) && !pmsgid.trim().isEmpty() &&
									store.getMessage(pmsgid) == null){
								LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
										"MSG IS DROPPED SINCE NO PMSG!! MSGID: " +
												msg.getString("msgid"));
								return;
							}

							// Ordinary messages are stored with bit 1 added to the server's flags.
							long timestamp = Long.parseLong(msg.getString("timestamp"));
							// store message in the table
							MessageRecord newMsg = new MessageRecord(
															msg.getString("msgid"),
															msg.getString("pmsgid"),
															msg.getString("content"),
															msg.getString("filename"),
															msg.getString("uid"),
															msg.getString("gid"),
															msg.getString("r_gid"),
															msg.getString("m_gid"),
															msg.getString("r_uid"),
															msg.getString("sid"),
															0,
															0,
															msg.getString("from_name"),
															msg.getString("to_name"),
															timestamp, version,
															msgFlag | 1,
															msg.getInt("msgtype"));

							// The thumbnail, counters and broadcast that follow all depend on
							// addMessage returning true.
							if (store.addMessage(newMsg)) {

								final String schoolId = newMsg.getKey();
								School curSchool = store.getSchool(schoolId);
								final String baseUrl = curSchool.getServerUrl();
								String fileName = msg.getString("filename");
								int flags = newMsg.flags;

								// A non-empty filename with bit 0x200 clear gets its thumbnail,
								// "T" plus the filename, fetched from the school's server URL
								// under the school id, as base + sid + "/thumbs/Tp.jpg" for
								// "p.jpg". Attachments are not fetched here.
								if (fileName != null && !fileName.equals("")
										&& (flags & 0x200) == 0) {
									final String tPicture = "T" + fileName;

									new Handler(Looper.getMainLooper()).post(new Runnable() {
										            @Override      
										            public void run() {

														downloadThumbnail(tPicture, baseUrl, schoolId);
													}
												});
								}

								// A non-empty pmsgid makes this a reply to that parent; otherwise
								// the message starts a new thread.
								if (pmsgid != null && !pmsgid.equals("")) {

									MessageRecord parentMessage = store.getMessage(pmsgid);
									if (parentMessage != null){

										// The parent's bodyKind and status are each raised by one
										// and written back to the num_responses and
										// num_unread_responses columns respectively.
										parentMessage.bodyKind++;
										parentMessage.status++;

										store.updateMessageInt(pmsgid, "num_responses", 
												parentMessage.bodyKind);
										store.updateMessageInt(pmsgid, "num_unread_responses", 
												parentMessage.status);

										// School counters depend on msgtype and addressing:
										// msgtype 0 with an r_gid counts num_rsp and marks that
										// group new; msgtype 0 without one counts bcast_rsp and
										// bcast_unrd; any other msgtype counts ind_rsp, adding
										// ind_unrd when this user is the r_uid and otherwise
										// marking the gid group new.
										if (msg.getInt("msgtype") == 0) {

											String rgid = msg.getString("r_gid");

											if (!rgid.equals("")){
												store.incrementSchoolCounter(sid, "num_rsp");
												store.updateGroupNewCount(rgid, 1);
											}
											else {
												store.incrementSchoolCounter(sid, "bcast_rsp"); 
												store.incrementSchoolCounter(sid, "bcast_unrd");  
											}
										}
										else {

											final String ruid = msg.getString("r_uid");
											if (!userId.equals(ruid)){

												store.incrementSchoolCounter(sid, "ind_rsp");

												String pgid = msg.getString("gid");
												if (pgid != null && !pgid.equals("")){
													store.updateGroupNewCount(pgid, 1);
												}
											}
											else {
												store.incrementSchoolCounter(sid, "ind_rsp");   
												store.incrementSchoolCounter(sid, "ind_unrd");
											}
										}
									}

									broadcastRespToActivity(msg.getString("msgid"), msg.getString("gid"), 
											msg.getString("r_uid"));

								}
								else {
									// A new thread raises the group's thread and unread counts,
									// the school's num_nthread counter and the group's new count;
									// a gid with no stored group only gets the broadcast.
									String gid = msg.getString("gid");

									if (gid != null && !gid.equals("")) {

										GroupRecord newGroup = store.getGroup(gid);
										if (newGroup != null){

											newGroup.threadCount++;
											newGroup.unreadCount++;
											store.updateGroupThreads(gid, newGroup.threadCount);
											store.updateGroupUnreadCount(gid, newGroup.unreadCount);
											store.incrementSchoolCounter(sid, "num_nthread");
											store.updateGroupNewCount(gid, 1);
										}

									}

									broadcastThrToActivity(msg.getString("msgid"), msg.getString("gid"), 
											msg.getString("r_uid"));
								}

								notifyUser = true;
							}
						}
					}
					else {
						LogConfig.warn(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
								"MSG IS NOT FOR ME !! MSGID: " +
										msg.getString("msgid") +
										" GID: " + msg.getString("gid"));
					}
				}

				// The ack re-parses the raw payload and carries msgid and uid; it goes out for
				// stored messages, own echoes and messages not for this user alike.
				JSONObject seq = new JSONObject();
				try {
					JSONObject obj = new JSONObject(args[0].toString());
					String msgId = obj.getString("msgid");

					seq.put("msgid", msgId);
					seq.put("uid", userId);

				} catch (JSONException e) {
					LogConfig.error(LogConfig.Module.MOD_CONNECTION,
							"CC_Connection", "JSON Exception");
					return;
				}

				socket.emit("cc_msgack", seq.toString());
				LogConfig.info(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "sent cc_msgack");
				LogConfig.info(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", seq.toString());

				// No notification follows recalls, event deletes, own echoes, messages for others,
				// or payloads that were not stored.
				if(forMe == true && recalled == false && notifyUser == true) {
					showNotification();
				}

			} catch (JSONException e1) {
				LogConfig.error(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
						"JSON Exception");
			}
		}
	};


	/**
	 * Server confirmation of a message this device sent. Records missing locally or with flags 0
	 * are ignored.
	 */
	private Emitter.Listener msgAckListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			LogConfig.info(LogConfig.Module.MOD_CONNECTION,
					"CC_Connection", "inside onCCMsgAck call");

			JSONObject js;

			try {
				js = new JSONObject(args[0].toString());
				LogConfig.info(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "json object received: " + js.toString());

				String mid = js.getString("msgid");
				MessageRecord msg = store.getMessage(mid);
				if (msg != null && msg.flags != 0) {

					// Mask 0xd000 covers 0x1000, 0x4000 and 0x8000 but not 0x2000, so a new-event
					// message is kept: flags 0x2011 give 0 and stay, while 0x1010 gives 0x1000 and
					// is deleted.
					int flags = msg.getFlags();

					// control messages are removed once the server has them
					if ((flags & 0xd000) > 0) {

						store.deleteMessage(mid);
					}
					else {

						// Kept messages take the server's timestamp, since sendTxtMessage sent an
						// empty one, and lose bit 16, the value sendPendingMessages queries with.
						long timestamp = Long.parseLong(js.getString("timestamp"));
						store.updateMessageTimestamp(mid, timestamp);
						store.clearMessageFlag(mid, 16);
					}
				}
			} catch (JSONException e1) {
				LogConfig.error(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "JSON Exception");
				return;
			}
		}
	};

	/**
	 * Publishes the parent info result only for the seqnum sendParentInfo last stored. The result
	 * is written before the acked flag, so code that waits on the flag finds the result already
	 * set.
	 */
	private Emitter.Listener parAckListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			LogConfig.info(LogConfig.Module.MOD_CONNECTION,
					"CC_Connection", "inside onCCParAck call");

			JSONObject js;

			try {
				js = new JSONObject(args[0].toString());
				LogConfig.info(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "json object received: " + js.toString());

				String seq = js.getString("seqnum");

				if (seq != null && !seq.equals("") && parentSeq.equals(seq)) {
					AppSession.parentInfoResult = 
							js.getInt("bitflg");

					AppSession.parentInfoAcked = true;

				}
			} catch (JSONException e1) {
				LogConfig.error(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "JSON Exception");
				return;
			}
		}
	};

	/**
	 * Acts only on the seqnum of the last registration status request. status becomes 1 in every
	 * such case; the account is disabled, and the socket closed if connected, only when a
	 * registration number other than "0" is held.
	 */
	private Emitter.Listener invalidPhoneListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			LogConfig.info(LogConfig.Module.MOD_CONNECTION,
					"CC_Connection", "inside onCCInvalidPhone call");

			JSONObject js;

			try {
				js = new JSONObject(args[0].toString());
				LogConfig.info(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "json object received: " + js.toString());

				String seq = js.getString("seqnum");

				if (seq != null && !seq.equals("") && lastRegnSeq.equals(seq)) {
					status = 1;

					// Disable account if it has been registered successfully once
					if (!regnNumber.equals("0")) {
						settings.setEnabled(false);
						if (connected == true) {
							disconnect();
						}
					}
				}

			} catch (JSONException e1) {
				LogConfig.error(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "JSON Exception");
				return;
			}

		}
	};

	/**
	 * Same seqnum match as the other ack listeners; stores the gpin from the reply in
	 * AppSession.groupCreatePasscode before raising groupCreateAcked.
	 */
	private Emitter.Listener grpCreateAckListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			LogConfig.info(LogConfig.Module.MOD_CONNECTION,
					"CC_Connection", "inside onCCGrpCreateAck call");

			JSONObject js;

			try {
				js = new JSONObject(args[0].toString());
				LogConfig.info(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "json object received: " + js.toString());

				String seqNo = js.getString("seqnum");

				if (seqNo != null && !seqNo.equals("") && groupCreateSeq.equals(seqNo)) {
					AppSession.groupCreatePasscode =
							js.getString("gpin");
					AppSession.groupCreateAcked = true;

				}

			} catch (JSONException e1) {
				LogConfig.error(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "JSON Exception");
				return;
			}

		}
	};

	/**
	 * Stores the integer res in AppSession.groupJoinResult, then raises groupJoinAcked, only for
	 * the seqnum of the last join request.
	 */
	private Emitter.Listener grpJoinAckListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			LogConfig.info(LogConfig.Module.MOD_CONNECTION,
					"CC_Connection", "inside onCCGrpJoinAck call");

			JSONObject js;

			try {
				js = new JSONObject(args[0].toString());
				LogConfig.info(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "json object received: " + js.toString());

				String seqNo = js.getString("seqnum");

				if (seqNo != null && !seqNo.equals("") && groupJoinSeq.equals(seqNo)) {
					AppSession.groupJoinResult = js.getInt("res");

					AppSession.groupJoinAcked = true;
				}

			} catch (JSONException e1) {
				LogConfig.error(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "JSON Exception");
				return;
			}

		}
	};

	/**
	 * Stores res in AppSession.groupRetireResult before raising groupRetireAcked, only for the
	 * seqnum of the last retire request.
	 */
	private Emitter.Listener grpRetireAckListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			LogConfig.info(LogConfig.Module.MOD_CONNECTION,
					"CC_Connection", "inside onCCGrpRetireAck call");

			JSONObject js;

			try {
				js = new JSONObject(args[0].toString());
				LogConfig.info(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "json object received: " + js.toString());

				String seqNo = js.getString("seqnum");

				if (seqNo != null && !seqNo.equals("") && groupRetireSeq.equals(seqNo)) {
					AppSession.groupRetireResult =
							js.getInt("res");

					AppSession.groupRetireAcked = true;
				}

			} catch (JSONException e1) {
				LogConfig.error(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "JSON Exception");
				return;
			}

		}
	};

	/**
	 * Stores res in AppSession.groupLeaveResult before raising groupLeaveAcked, only for the
	 * seqnum of the last leave request.
	 */
	private Emitter.Listener grpLeaveAckListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
					"inside onCCGrpLeaveAck call");

			JSONObject js;

			try {
				js = new JSONObject(args[0].toString());
				LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
						"json object received: " + js.toString());

				String seqNo = js.getString("seqnum");

				if (seqNo != null && !seqNo.equals("") && groupLeaveSeq.equals(seqNo)) {
					AppSession.groupLeaveResult =
							js.getInt("res");

					AppSession.groupLeaveAcked = true;
				}

			} catch (JSONException e1) {
				LogConfig.error(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
						"JSON Exception");
				return;
			}

		}
	};

	/**
	 * Stores newpin in AppSession.newPasscode before raising newPasscodeAcked, only for the seqnum
	 * of the last generate request.
	 */
	private Emitter.Listener grpGenPinAckListener = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
					"inside onCCGrpGenPinAck call");

			JSONObject js;

			try {
				js = new JSONObject(args[0].toString());
				LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
						"json object received: " + js.toString());

				String seqNo = js.getString("seqnum");

				if (seqNo != null && !seqNo.equals("") && groupGenPinSeq.equals(seqNo)) {
					AppSession.newPasscode =
							js.getString("newpin");

					AppSession.newPasscodeAcked = true;

				}

			} catch (JSONException e1) {
				LogConfig.error(LogConfig.Module.MOD_CONNECTION,
						"CC_Connection", "JSON Exception");
				return;
			}

		}
	};

	/**
	 * Reports the current counts of stored ads for one mode on cc_update_adstats. "prio" maps to
	 * mode 2 and any other string to mode 1, and the seqnum is "adst" plus settings.now(). Nothing
	 * is sent when no ads are stored for the mode, so numads and ads appear only in messages that
	 * go out.
	 */
	void updateAdStats(String showMode) {
		LogConfig.info(LogConfig.Module.MOD_CONNECTION, "ccConnection",
				"inside ccUpdateAdStats call");
		JSONObject js = new JSONObject();
		JSONArray jArray = new JSONArray();
		ArrayList<AdItem> ads;

		try {
			adStatsSeq = "adst" + String.valueOf(settings.now());
			js.put("seqnum", adStatsSeq);
			js.put("uid", settings.getUserKey());
			js.put("regn", settings.getUserRegCode());

			if (showMode.equals("prio")) {
				js.put("mode", 2);
				ads = store.getAdsByPriority(true);
			}
			else {
				js.put("mode", 1);
				ads = store.getAdsByPriority(false);
			}

			if (ads.size() > 0) {
				js.put("numads", ads.size());
				for (int i = 0; i < ads.size(); i++) {
					JSONObject adsDetails = new JSONObject();
					AdItem ad = ads.get(i);
					// A failed put on one ad still appends that partly filled object.
					try {
						adsDetails.put("ad_id", ad.getId());
						adsDetails.put("current_count", ad.getCount());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					jArray.put(adsDetails);
				}
				js.put("ads", jArray);
			}
		} catch (JSONException e) {
			LogConfig.error(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
					"JSON Exception");
			return;
		}

		if (ads.size() > 0) {
			socket.emit("cc_update_adstats", js.toString());
			LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
					"sent cc_update_adstats");
			LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
					js.toString());
		}
	}

	/**
	 * Stores its "gr" plus session id seqnum in groupCreateSeq before emitting, so
	 * grpCreateAckListener can match the reply. uid and regn come from AppSession getters rather
	 * than the static fields.
	 */
	void sendGroupCreateRequest(String sid, String gname, String desc) {

		LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
				"inside ccSendGroupCreateReq call");

		JSONObject js = new JSONObject();

		try {
			groupCreateSeq = "gr" + settings.generateSessionId();
			js.put("seqnum", groupCreateSeq);
			js.put("uid", settings.getUserKey());
			js.put("regn", settings.getUserRegCode());
			js.put("sid", sid);
			js.put("gname", gname);
			js.put("gdesc", desc);
		} catch (JSONException e) {
			LogConfig.error(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
					"JSON Exception");
			return;
		}

		socket.emit("cc_grp_create", js.toString());
		LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
				"sent cc_grp_create");
		LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
				js.toString());
	}

	/**
	 * Same shape as sendGroupCreateRequest, with its own seqnum field groupJoinSeq that
	 * grpJoinAckListener checks.
	 */
	void sendGroupJoinRequest(String sid, String pin) {

		LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
				"inside ccSendGroupJoinReq call");

		JSONObject js = new JSONObject();

		try {
			groupJoinSeq = "gr" + settings.generateSessionId();
			js.put("seqnum", groupJoinSeq);
			js.put("uid", settings.getUserKey());
			js.put("regn", settings.getUserRegCode());
			js.put("sid", sid);
			js.put("gpin", pin);
		} catch (JSONException e) {
			LogConfig.error(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
					"JSON Exception");
			return;
		}

		socket.emit("cc_grp_join", js.toString());
		LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
				"sent cc_grp_join");
		LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
				js.toString());
	}

	/**
	 * Same shape as sendGroupCreateRequest; the seqnum goes in groupLeaveSeq for
	 * grpLeaveAckListener.
	 */
	void sendGroupLeaveRequest(String sid, String gid) {

		LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
				"inside ccSendGroupLeaveReq call");

		JSONObject js = new JSONObject();

		try {
			groupLeaveSeq = "gr" + settings.generateSessionId();
			js.put("seqnum", groupLeaveSeq);
			js.put("uid", settings.getUserKey());
			js.put("regn", settings.getUserRegCode());
			js.put("sid", sid);
			js.put("gid", gid);
		} catch (JSONException e) {
			LogConfig.error(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
					"JSON Exception");
			return;
		}

		socket.emit("cc_grp_leave", js.toString());
		LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
				"sent cc_grp_leave");
		LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
				js.toString());
	}

	/**
	 * Same shape as sendGroupCreateRequest; the seqnum goes in groupGenPinSeq for
	 * grpGenPinAckListener.
	 */
	void sendGroupGenPinRequest(String sid, String gid, String pin) {

		LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
				"inside ccSendGroupGenPinReq call");

		JSONObject js = new JSONObject();

		try {
			groupGenPinSeq = "gr" + settings.generateSessionId();
			js.put("seqnum", groupGenPinSeq);
			js.put("uid", settings.getUserKey());
			js.put("regn", settings.getUserRegCode());
			js.put("sid", sid);
			js.put("gid", gid);
			js.put("gpin", pin);
		} catch (JSONException e) {
			LogConfig.error(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
					"JSON Exception");
			return;
		}

		socket.emit("cc_grp_gen_pin", js.toString());
		LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
				"sent cc_grp_gen_pin");
		LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
				js.toString());
	}

	/**
	 * Unlike the group requests, uid and regn come from the static userId and regnNumber fields.
	 * The seqnum is kept in studSeq.
	 */
	void sendStudentInfoRequest(String sid, String gid) {
		LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
				"inside ccSendReqStudInfo call");

		JSONObject js = new JSONObject();

		try {
			studSeq = "st" + settings.generateSessionId();
			js.put("seqnum", studSeq);
			js.put("uid", userId);
			js.put("regn", regnNumber);
			js.put("gid", gid);
			js.put("sid", sid);
		} catch (JSONException e) {
			LogConfig.error(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
					"JSON Exception");
			return;
		}

		socket.emit("cc_req_studinfo", js.toString());
		LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
				"sent cc_req_studinfo");
		LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
				js.toString());
	}

	/**
	 * Same shape as sendGroupCreateRequest; the seqnum goes in groupRetireSeq for
	 * grpRetireAckListener.
	 */
	void sendGroupRetireRequest(String sid, String gid, String pin) {

		LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
				"inside ccSendGroupRetireReq call");

		JSONObject js = new JSONObject();

		try {
			groupRetireSeq = "gr" + settings.generateSessionId();
			js.put("seqnum", groupRetireSeq);
			js.put("uid", settings.getUserKey());
			js.put("regn", settings.getUserRegCode());
			js.put("sid", sid);
			js.put("gid", gid);
			js.put("gpin", pin);
		} catch (JSONException e) {
			LogConfig.error(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
					"JSON Exception");
			return;
		}

		socket.emit("cc_grp_retire", js.toString());
		LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
				"sent cc_grp_retire");
		LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
				js.toString());
	}

	/**
	 * Reuses studSeq with the same "st" prefix, so a user table request overwrites the student
	 * request's seqnum.
	 */
	void sendUserInfoRequest(String sid, String gid) {
		LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
				"inside ccSendReqUserInfo call");

		JSONObject js = new JSONObject();

		try {
			studSeq = "st" + settings.generateSessionId();
			js.put("seqnum", studSeq);
			js.put("uid", userId);
			js.put("regn", regnNumber);
			js.put("gid", gid);
			js.put("sid", sid);
		} catch (JSONException e) {
			LogConfig.error(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
					"JSON Exception");
			return;
		}

		socket.emit("cc_req_userinfo", js.toString());
		LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
				"sent cc_req_userinfo");
		LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
				js.toString());
	}

	/**
	 * Sends parent and student details with seqnum "pa" plus a session id, kept in parentSeq for
	 * parAckListener. The phone number comes from AppSession rather than the static field.
	 */
	void sendParentInfo(String fname, String lname, String stdfname,
			String stdlname, String stdId, String state) {

		LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
				"inside ccSendParentInfo call");

		JSONObject js = new JSONObject();

		try {
			parentSeq = "pa" + settings.generateSessionId();
			js.put("seqnum", parentSeq);
			js.put("fname", fname);
			js.put("lname", lname);
			js.put("state", state);
			js.put("stid", stdId);
			js.put("sfname", stdfname);
			js.put("slname", stdlname);
			js.put("uid", settings.getUserKey());
			js.put("pnum", settings.getUserPhone());
		} catch (JSONException e) {
			LogConfig.error(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
					"JSON Exception");
			return;
		}

		socket.emit("cc_parinfo", js.toString());
		LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
				"sent cc_parinfo");
		LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
				js.toString());
	}

	/**
	 * Builds the cc_msg payload from fields the callers have already turned into strings; uid is
	 * the static userId, and timestamp is sent empty, with the server's value arriving later in
	 * cc_msgack.
	 */
	void sendTxtMessage(String msgid, String content, String pmsgid, String gid,
			String rgid, String mgid, String ruid, String flags, String filename,
			String sid, String ver, int msgtype, String fromName, String toName) {

		LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
				"inside ccSendTxtMessageToServer call");

		JSONObject js = new JSONObject();

		try {
			js.put("ver", ver);
			js.put("msgid", msgid);
			js.put("uid", userId);
			js.put("from_name", fromName);
			js.put("to_name", toName);
			js.put("pmsgid", pmsgid);
			js.put("gid", gid);
			js.put("r_gid", rgid);
			js.put("m_gid", mgid);
			js.put("r_uid", ruid);
			js.put("sid", sid);
			js.put("timestamp", "");
			js.put("flags", flags);
			js.put("filename", filename);
			js.put("msgtype", msgtype);
			js.put("content", content);
		} catch (JSONException e) {
			LogConfig.error(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
					"JSON Exception");
			return;
		}

		socket.emit("cc_msg", js.toString());
		LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
				"sent cc_msg");
		LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
				js.toString());
	}

	/**
	 * Applies a recall. The recall record's attachment name holds the target message id in
	 * encrypted form, decrypted with the recall's own id. When the target is stored, its file is
	 * deleted if bit 0x200 is set, its filename is cleared, its content is replaced by an
	 * encrypted notice, and the recall record is removed. If the target is missing or a decrypt or
	 * encrypt step fails, the recall record stays for retryRecallMessages.
	 */
	void recallMessage(MessageRecord recallMsg){ 

		String recalledId;
		String encryptedId = recallMsg.getAttachmentName();
		String msgId = recallMsg.getMessageId();

		if ((encryptedId == null) || encryptedId.trim().isEmpty()) {
			recalledId = "";
		}
		else {

			try {

				recalledId = AppSession.decryptString(
										msgId,encryptedId);

			}
			catch (Exception e) {
				LogConfig.error(LogConfig.Module.MOD_MSG_INDV,
						"CC_Msg_Indv_List",
						"Decrypt Exception");
				return;
			}
		}

		MessageRecord recalled = store.getMessage(recalledId);

		if (recalled != null){

			int flags = recalled.getFlags();

			// 512 equals 0x200, so the bit just tested is cleared before the file is removed.
			if ((flags & 0x200) > 0){

				String oldFileName = recalled.getFileName();
				store.clearMessageFlag(recalledId, 512);


				try {

					String filePath = AppSession.buildAttachmentPath(
										AppSession.isImageFile(oldFileName),
										oldFileName, null);

					if (filePath != null){
						File oldFile = new File(filePath);

						if (oldFile.exists()) {
							oldFile.delete();
						}
						LogConfig.info(LogConfig.Module.MOD_MSG_INDV, "CC_Connection",
								"Deleted  " + filePath);
					}
				}
				catch (IOException ex) {
					LogConfig.error(LogConfig.Module.MOD_MSG_INDV, "CC_Connection",
							"Delete could not find file" + ex.toString());
				}
			}

			store.updateMessageField(recalledId, "filename", "");
			String alteredContent = null;

			String staticText = "Please note that this message has " +
							"been recalled by the sender";
			try {
				// The notice is encrypted with the recalled message's id before it replaces that
				// message's content.
				alteredContent = AppSession.encryptString(
											recalledId, staticText);
			}
			catch (Exception e) {
				LogConfig.error(LogConfig.Module.MOD_TCH_MSG_LIST,
						"CC_Connection",
						"Encrypt Exception");
				return;
			}

			store.updateMessageField(recalledId, 
									"content", alteredContent);

			// Delete the recall control message
			store.deleteMessage(msgId);
		}
	}

	/**
	 * Builds one notification that opens CC_School with its parent stack. The count is raised
	 * before use, so the first alert shows 1. FLAG_UPDATE_CURRENT with request code 0 reuses one
	 * pending intent across alerts, and the sound is played here separately.
	 */
	protected void showNotification() {

		notificationManager = (NotificationManager) appContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder notifBuilder =
				new NotificationCompat.Builder(appContext);
		notifBuilder.setContentTitle("New GIM Message/Event");
		notifBuilder.setContentText("You've rcvd new msg/event");
		notifBuilder.setTicker("New GIM Msg/Event Alert!");
		notifBuilder.setSmallIcon(R.drawable.logo_gim_notf);
		notifBuilder.setNumber(++notificationCount);

		Intent backIntent = new Intent(appContext, CC_School.class);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(appContext);
		stackBuilder.addParentStack(CC_School.class);
		stackBuilder.addNextIntent(backIntent);

		PendingIntent pi = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notifBuilder.setAutoCancel(true);
		notifBuilder.setContentIntent(pi);

		notificationManager.notify(notificationId, notifBuilder.build());
		
		playAlertSound();
	}

	/**
	 * Asks for ads for one school and mode: "prio" maps to mode 2, any other string to mode 1, and
	 * the last stored ad id for that mode goes out as adid. The seqnum is "ads" plus
	 * settings.now() and is recorded in adSeqs.
	 */
	void requestAds(String schoolId, String adsMode) {

		LogConfig.info(LogConfig.Module.MOD_CONNECTION, "ccConnection",
				"inside ccRequestForAds call");

		JSONObject js = new JSONObject();

		try {
			int lastAdId;

			String seq = "ads" + String.valueOf(settings.now());
			adSeqs.add(seq);
			js.put("seqnum", seq);
			js.put("uid", settings.getUserKey());
			js.put("regn", settings.getUserRegCode());

			if (adsMode.equals("prio")) {
				js.put("mode", 2);
				lastAdId = store.getLastAdId(2);
			}
			else {
				js.put("mode", 1);
				lastAdId = store.getLastAdId(1);
			}

			js.put("sid", schoolId);
			js.put("adid", lastAdId);

		} catch (JSONException e) {
			LogConfig.error(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
					"JSON Exception");
			return;
		}

		socket.emit("cc_get_ads", js.toString());
		LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
				"sent cc_get_ads");
		LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
				js.toString());
	}

	/**
	 * Stores the SMS code in the static field and sends it with regSeq and regnNumber, which
	 * regnStatusListener or regnCredListener set earlier in the same exchange.
	 */
	void sendRegnCred(String smsCodeStr) {

		smsCode = smsCodeStr;
		JSONObject js = new JSONObject();

		LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
				"inside ccSendRegnCred call");

		try {
			js.put("seqnum", regSeq);
			js.put("regnum", regnNumber);
			js.put("phonenum", phoneNumber);
			js.put("smscode", smsCode);
		} catch (JSONException e) {
			LogConfig.error(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
					"JSON Exception");
			return;
		}

		socket.emit("cc_regn_cred", js.toString());
		LogConfig.info(LogConfig.Module.MOD_CONNECTION,
				"CC_Connection", "sent cc_regn_cred");
	}

	/**
	 * Set by connectListener, cleared by disconnectListener and disconnect. Receivers check it
	 * before socket sends, and scheduleConnectionCheck connects only while it is false.
	 */
	private boolean connected = false;

	/**
	 * Downloads an ad file into the app's private files directory under its own name. Names that
	 * resolve outside that directory are refused, and a file already present and readable is not
	 * fetched again. On failure the partial file is deleted, so the next call retries instead of
	 * finding it present.
	 */
	public void downloadAdFile(String prefix, String filename, String baseUrl) {

		LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
				"Ads download: filename is " + filename + " and URL is "
				+ baseUrl);

		try {
			File file = new File(appContext.getFilesDir(), filename);

			if (!isInsideFolder(appContext.getFilesDir(), file)) {
				LogConfig.error(
						LogConfig.Module.MOD_CONNECTION, "CC_Connection",
						"Ads download: invalid filename " + filename);
				return;
			}

			if (file.exists() && file.canRead()) {
				LogConfig.info(
						LogConfig.Module.MOD_CONNECTION, "CC_Connection",
						"Ads download: file already downloaded " + filename);
				return;
			}

			// For prefix "img" and filename "i.png" this is base + "ad/img/name/i.png" before
			// encoding.
			String url = baseUrl + "ad/" + prefix + "/name/" + filename;

			String encodedurl;
			encodedurl = URLEncoder.encode(url, "UTF-8");

			httpClient.get(encodedurl, new FileAsyncHttpResponseHandler(file) {

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable error, File response) {
					response.delete();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						File response) {
				}

				@Override
				public void onRetry(int retryNo) {
				}

				@Override
				public void onFinish() {
				}

				@Override
				public void onStart() {
				}
			});

		} catch (Exception e1) {
			LogConfig.error(LogConfig.Module.MOD_CONNECTION,
					"CC_Connection", "imageDownload hit exception");
			e1.printStackTrace();
		}
	}

	/**
	 * Fetches an image into the public Pictures folder, creating the folder if missing. A name
	 * that resolves outside the folder is refused, and an existing non-empty file is kept.
	 * Otherwise an empty file is created first and the download writes into it; on failure it is
	 * deleted.
	 */
	public void downloadThumbnail(String imageFileName, String baseUrl,
			String schoolId) {

		LogConfig.info(LogConfig.Module.MOD_CONNECTION,
				"CC_Connection",
				"Thumb Picturedownload: filename is " + imageFileName
				+ " and URL is " + baseUrl);

		try {

			File storage = Environment.getExternalStoragePublicDirectory
							(Environment.DIRECTORY_PICTURES);

			if (!storage.exists()){
				storage.mkdir();
			}

			File file = new File(storage.getAbsolutePath() + 
								"/" + imageFileName);

			if (!isInsideFolder(storage, file)) {
				LogConfig.error(
						LogConfig.Module.MOD_CONNECTION,
						"CC_Connection",
						"Thumb Picturedownload: invalid filename " + imageFileName);
				return;
			}

			// A file counts as present only when its length is above zero, so an empty placeholder
			// left in the folder is downloaded again.
			if ((file.isFile() || file.exists() || file.canRead())
					&& file.length() > 0) {
				LogConfig.info(
						LogConfig.Module.MOD_CONNECTION,
						"CC_Connection",
						"Thumb file already exists");
				return;
			}
			else {
				file.createNewFile();
			}

			// For name "Tp.jpg", base B and school S the URL is B + "S/thumbs/Tp.jpg" before
			// encoding.
			String url = baseUrl + schoolId + "/" + "thumbs" + "/" + imageFileName;
			String encodedurl;
			encodedurl = URLEncoder.encode(url, "UTF-8");

			httpClient.get(encodedurl, new FileAsyncHttpResponseHandler(file) {

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable error, File response) {
					response.delete();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						File response) {
				}

				@Override
				public void onRetry(int retryNo) {
				}

				@Override
				public void onFinish() {
				}

				@Override
				public void onStart() {
				}
			});

		} catch (Exception e1) {
			LogConfig.error(LogConfig.Module.MOD_CONNECTION,
					"CC_Connection", "imageDownload hit exception");
			e1.printStackTrace();
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test. Appending the
	 * separator stops a sibling such as /a/bc from passing for base /a/b, and the base itself also
	 * fails. /a/b/../c becomes /a/c and is rejected.
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(basePath + File.separator);
	}

	/**
	 * Posts one picture as the multipart part upload_picture. Type 0 adds type "thumbs" and type 1
	 * adds type "full", each with sid; other values send the file alone. Only a type 1 success
	 * clears bit 64 on the message, ending its place in the pending upload pass; a failure is only
	 * logged.
	 */
	public void uploadPicture(final File picture, final String url, 
				final int pictureType, final String messageId, final String schoolId) {

		RequestParams params = new RequestParams();
		try {

			// RequestParams.put with a File throws FileNotFoundException when the file does not
			// exist, which the first catch handles, so nothing is posted.
			params.put("upload_picture", picture);
			if (pictureType == 0) {
				params.put("type", "thumbs");
				params.put("sid", schoolId);
			} else if (pictureType == 1) {
				params.put("type", "full");
				params.put("sid", schoolId);
			}

			httpClient.post(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int status, Header[] headers, byte[] response) {
					LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection", 
							"POST Success: HTTP Status Code" + status);
					if (pictureType == 1) {
						store.clearMessageFlag(messageId, 64);
					}
				}

				@Override
				public void onFailure(int status, Header[] headers, byte[] errorResponse,
					Throwable e) {
					LogConfig.error(LogConfig.Module.MOD_CONNECTION, "CC_Connection", 
							"POST Failure: HTTP Status Code" + status);
				}

				@Override
				public void onRetry(int retryNo) {
				}

				@Override
				public void onStart() {
					LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
							"File: " + picture + "Request URL: " + url);
				}

				@Override
				public void onFinish() {
					LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection", 
							"In FINISH: mid is " + messageId);
				}
			});

		} catch (FileNotFoundException ex) {
			LogConfig.error(LogConfig.Module.MOD_CONNECTION, "CC_Connection", 
							picture + " not found");
			ex.printStackTrace();
		} catch (Exception ee) {
			LogConfig.error(LogConfig.Module.MOD_CONNECTION, "CC_Connection", 
					"PictureUpload hit exception" + ee.toString());
			ee.printStackTrace();
		}
	}


	/**
	 * Uploads one file as the part upload_file. Names isImageFile accepts go to base + "api/full"
	 * with type "full", others to base + "api/doc" with type "doc". Any success clears bit 64 on
	 * the message; failures are only logged, and the next sendPendingMessages run tries again.
	 */
	public void uploadFile(final String fileName, final String baseUrl, 
							final String messageId, final String sid) {

		RequestParams params = new RequestParams();
		File upfile = new File(fileName);
		String url = null;

		if (AppSession.isImageFile(fileName)) {

			params.put("type", "full");
			params.put("sid", sid);
			url = baseUrl + "api/" + "full";
		}
		else {

			params.put("type", "doc");
			params.put("sid", sid);
			url = baseUrl + "api/" + "doc";
		}

		final String finUrl = url;

		try {

			params.put("upload_file", upfile);

			httpClient.post(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int status, Header[] headers, byte[] response) {
					LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection", 
							"POST Success: HTTP Status Code" + status);

					store.clearMessageFlag(messageId, 64);
				}

				@Override
				public void onFailure(int status, Header[] headers, byte[] errorResponse,
					Throwable e) {
					LogConfig.error(LogConfig.Module.MOD_CONNECTION, "CC_Connection", 
							"POST Failure: HTTP Status Code" + status);
				}

				@Override
				public void onRetry(int retryNo) {
				}

				@Override
				public void onStart() {
					LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection",
							"File: " + fileName + "Request URL: " + finUrl);
				}

				@Override
				public void onFinish() {
					LogConfig.info(LogConfig.Module.MOD_CONNECTION, "CC_Connection", 
							"In fileUpload FINISH: mid is " + messageId);
				}
			});

		} catch (Exception ee) {
			LogConfig.error(LogConfig.Module.MOD_CONNECTION, "CC_Connection", 
					"fileUpload hit exception" + ee.toString());
			ee.printStackTrace();
		}
	}

}
