/*
 * Exercises private-message attachments against the stub server: documents chosen in a document
 * picker, photos taken through a simulated camera, and files the parents send back. The outgoing
 * tests compose in CC_Create_Ind, wait for the message at a peer phone, then fetch the uploaded
 * bytes over plain HTTP with get. The incoming test uploads files with upload, has the peer send
 * replies naming those files, and drives the reply screen to download and open them. Each test
 * starts from TestSupport.reset and a fresh server that is stopped afterwards.
 */
package com.calnodex.classconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** Documents and photos in private messages go through the school's file server both ways. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentTest {
	/**
	 * Recreated for every test by setUp, so no uploaded file carries over from one test to the
	 * next.
	 */
	StubServer server;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		server = StubServer.start();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	/**
	 * Writes the bytes into the app's cache directory, replacing any file of that name, and
	 * returns the file for Uri.fromFile.
	 */
	static File file(String name, byte[] data) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(f.toPath(), data);
		return f;
	}

	/**
	 * An all-black 40 by 30 image, wider than it is tall, which lets the thumbnail check tell
	 * whether rotation was applied.
	 */
	static byte[] jpeg() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/** What the stand-in serves at that path, or null while it has nothing there. */
	byte[] get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.url + "/" + path).openConnection();
		// Any status other than 200 counts as not there yet, so callers can poll until the upload
		// has landed.
		if (c.getResponseCode() != 200) {
			return null;
		}
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	/** Uploads a file the way the app does (multipart upload_file, type, sid). */
	void upload(String type, String name, byte[] data) throws Exception {
		// The type appears both as the URL's last segment and as a form field; sid is fixed to
		// SCH1.
		HttpURLConnection c = (HttpURLConnection) new URL(server.url + "/api/" + type).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XB");
		try (OutputStream out = c.getOutputStream()) {
			// Parts are separated by --XB with CRLF line ends, the file part's bytes follow its
			// blank line directly, and the closing --XB-- ends the body.
			out.write(("--XB\r\nContent-Disposition: form-data; name=\"type\"\r\n\r\n" + type + "\r\n--XB\r\n"
					+ "Content-Disposition: form-data; name=\"sid\"\r\n\r\nSCH1\r\n--XB\r\nContent-Disposition: form-data; "
					+ "name=\"upload_file\"; filename=\"" + name + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(data);
			out.write("\r\n--XB--\r\n".getBytes(StandardCharsets.UTF_8));
		}
		// Reading the response code sends the request, and any status other than 200 fails the
		// test.
		assertEquals(200, c.getResponseCode());
	}

	/** A Drive document whose name and size cannot be read: no provider answers for it here. */
	static final Uri UNREADABLE_DRIVE = Uri.parse("content://com.google.android.apps.docs.storage/document/unread");

	/** Answers the screen's document picker with a file. */
	static void pick(Activity screen, int attachId, File f) {
		pick(screen, attachId, Uri.fromFile(f));
	}

	static void pick(Activity screen, int attachId, Uri document) {
		// The click must start an ACTION_OPEN_DOCUMENT request; the result is then delivered to
		// the screen as if the user had picked the given Uri.
		screen.findViewById(attachId).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
		shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
	}

	@Test
	public void documentSentPrivatelyIsUploadedForTheParents() throws Exception {
		PrivateMessageTest.openMgmt();
		PeerPhone mother = PeerPhone.connect(server.url, "5550201");
		byte[] pdf = "%PDF-1.4 trip form".getBytes(StandardCharsets.UTF_8);
		CC_Create_Ind compose = PrivateMessageTest.writeToParents();
		// a Drive document whose name and size cannot be read is not attached
		pick(compose, R.id.bmsg_thr_att_button, UNREADABLE_DRIVE);
		// An empty field shows that the unreadable Drive pick was refused.
		assertEquals("", ((EditText) compose.findViewById(R.id.bmsg_thr_new)).getText().toString());
		pick(compose, R.id.bmsg_thr_att_button, file("trip.pdf", pdf));
		assertEquals("Attached trip.pdf", ((EditText) compose.findViewById(R.id.bmsg_thr_new)).getText().toString());
		compose.findViewById(R.id.bmsg_thr_send_button).performClick();
		JSONObject got = mother.waitFor("cc_msg", m -> m.optString("filename").endsWith("trip.pdf"), 15000);
		assertNotNull(got);
		// flags arrives as the string 512, which is 0x200.
		assertEquals("512", got.getString("flags"));
		String path = "SCH1/doc/" + got.getString("filename");
		// The file is polled for rather than read at once, so the check does not depend on the
		// upload finishing before the message arrives.
		assertTrue(TestSupport.idleUntil(() -> { try { return get(path) != null; } catch (Exception e) { return false; } }, 15000));
		assertArrayEquals(pdf, get(path));
		// acknowledged (0x10) and uploaded (0x40): a private document (0x80, 0x200) is left
		DataStore db = DataStore.getInstance(compose);
		assertTrue(TestSupport.idleUntil(() -> db.getMessage(got.optString("msgid")).getFlags() == 0x280, 10000));
	}

	@Test
	public void photoTakenForTheParentsIsUploadedWithItsThumbnail() throws Exception {
		PrivateMessageTest.openMgmt();
		PeerPhone mother = PeerPhone.connect(server.url, "5550201");
		// A camera with id 0 and the camera system feature make the compose screen treat the
		// device as having a camera.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		// the phone's media store, which turns the camera's file output into a content Uri for an app of target SDK 28
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		CC_Create_Ind compose = PrivateMessageTest.writeToParents();
		compose.findViewById(R.id.bmsg_thr_cam_button).performClick();
		ActivityController<CC_Picture> screen = Robolectric.buildActivity(CC_Picture.class,
				shadowOf(compose).getNextStartedActivity()).setup();
		ShadowActivity.IntentForResult capture = shadowOf(screen.get()).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// the phone turned while the camera was in front: the screen waits on for that capture
		CC_Picture camera = screen.recreate().get();
		for (ShadowActivity.IntentForResult r; (r = shadowOf(camera).getNextStartedActivityForResult()) != null; ) {
			assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, r.intent.getAction());
		}
		// The JPEG is written at the path named in the capture intent, doing the camera app's
		// part.
		Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			out.write(jpeg());
		}
		// a landscape picture taken with the phone upright: its thumbnail is upright too
		ExifInterface exif = new ExifInterface(output.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		// A null data intent with RESULT_OK matches a capture that wrote its picture to
		// EXTRA_OUTPUT.
		shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
		JSONObject got = mother.waitFor("cc_msg", m -> m.optString("filename").endsWith(".jpg"), 15000);
		assertNotNull(got);
		assertEquals("SCH1G5A", got.getString("gid"));
		// A photo carries flags 0, unlike the 512 of a document.
		assertEquals("0", got.getString("flags"));
		assertTrue(get("SCH1/full/" + got.getString("filename")).length > 0);
		// The thumbnail's name is the photo's name with a T in front.
		BufferedImage thumb = ImageIO.read(new java.io.ByteArrayInputStream(get("SCH1/thumbs/T" + got.getString("filename"))));
		// The 40 by 30 source with ROTATE_90 should become 30 wide and 40 tall, so a width below
		// the height shows the orientation was honoured.
		assertTrue(thumb.getWidth() < thumb.getHeight());
	}

	@Test
	public void parentsDocumentAndPhotoAreDownloadedAndOpened() throws Exception {
		CC_Mgmt mgmt = PrivateMessageTest.openMgmt();
		PeerPhone mother = PeerPhone.connect(server.url, "5550201");
		PrivateMessageTest.type(PrivateMessageTest.writeToParents(), R.id.bmsg_thr_new, R.id.bmsg_thr_send_button, "Please send the forms");
		// The first private message (msgtype 1) the mother receives gives the thread id that the
		// replies attach to.
		String thread = mother.waitFor("cc_msg", m -> m.optInt("msgtype") == 1, 15000).getString("msgid");
		byte[] pdf = "%PDF-1.4 signed form".getBytes(StandardCharsets.UTF_8);
		byte[] photo = jpeg();
		// The files reach the server first so the replies below refer to files it can serve; the
		// thumbnail name follows the same T prefix.
		upload("doc", "form.pdf", pdf);
		upload("full", "photo.jpg", photo);
		upload("thumbs", "Tphoto.jpg", photo);
		for (String[] a : new String[][] {{"form.pdf", "512"}, {"photo.jpg", "0"}}) {
			// The file name plus the current time make each msgid unique. Each reply points at the
			// thread through pmsgid and carries the flags paired with its file.
			mother.send(new JSONObject().put("msgid", "U201" + a[0] + System.currentTimeMillis()).put("pmsgid", thread)
					.put("sid", "SCH1").put("gid", "U101").put("r_gid", "U101").put("r_uid", "U101").put("msgtype", 1)
					.put("filename", a[0]).put("flags", a[1]), "");
		}
		DataStore db = DataStore.getInstance(mgmt);
		assertTrue(TestSupport.idleUntil(() -> db.getMessage(thread).bodyKind == 2, 15000));
		CC_Indv_Msg_Response replies = Robolectric.buildActivity(CC_Indv_Msg_Response.class,
				new Intent().putExtra("pmsg_id", thread).putExtra("sid", "SCH1").putExtra("gid", "MyIndvMsgs")).setup().get();
		// Documents land in a doc folder inside the public Documents directory, and photos go
		// directly into Pictures.
		File doc = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "doc/form.pdf");
		File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "photo.jpg");
		for (Object[] a : new Object[][] {{"form.pdf", doc, pdf}, {"photo.jpg", picture, photo}}) {
			// For each file, a click on the icon downloads it and the length is polled until it
			// matches. A click on the row must then start ACTION_VIEW on a Uri ending in the file
			// name.
			clickRow(replies, (String) a[0], true);
			assertTrue(TestSupport.idleUntil(() -> ((File) a[1]).length() == ((byte[]) a[2]).length, 20000));
			clickRow(replies, (String) a[0], false);
			Intent view = shadowOf(replies).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(a[0], view.getData().getLastPathSegment());
		}
		assertArrayEquals(pdf, Files.readAllBytes(doc.toPath()));
		assertArrayEquals(photo, Files.readAllBytes(picture.toPath()));
	}

	@Test
	public void privateReplyRefusesEmptyAndOversizedDocuments() throws Exception {
		TestSupport.registerPhone("5550101");
		PrivateMessageTest.type(PrivateMessageTest.writeToParents(), R.id.bmsg_thr_new, R.id.bmsg_thr_send_button, "Forms due Friday");
		// The first message this query returns is taken as the thread to reply to.
		String thread = DataStore.getInstance(RuntimeEnvironment.getApplication()).getMessages(128, 1, 0, "school_id", "SCH1").get(0).getMessageId();
		CC_Indv_Msg_Response replies = Robolectric.buildActivity(CC_Indv_Msg_Response.class,
				new Intent().putExtra("pmsg_id", thread).putExtra("sid", "SCH1").putExtra("gid", "MyIndvMsgs")).setup().get();
		EditText field = replies.findViewById(R.id.msg_resp_new);
		pick(replies, R.id.msg_resp_att_button, file("empty.pdf", new byte[0]));
		assertEquals("Not a valid file, contains zero bytes", ShadowToast.getTextOfLatestToast());
		// The limit falls between 716900 bytes, accepted below, and 716901 bytes, refused here.
		pick(replies, R.id.msg_resp_att_button, file("big.pdf", new byte[716901]));
		assertEquals("Can't attach, size exceeds allowable limit: 700 kb", ShadowToast.getTextOfLatestToast());
		// Neither refused pick put anything in the reply field.
		assertEquals("", field.getText().toString());
		pick(replies, R.id.msg_resp_att_button, file("fits.pdf", new byte[716900]));
		assertEquals("Attached fits.pdf", field.getText().toString());
	}

	/**
	 * Only call does any work: it wraps the path given as arg in a file Uri under EXTRA_STREAM.
	 * The other operations do nothing and return null or 0.
	 */
	public static class MediaStoreStandIn extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			// Returning true reports the provider as loaded.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Clicks the reply carrying that file: its attachment icon (download) or the row (open). */
	static void clickRow(CC_Indv_Msg_Response screen, String fileName, boolean icon) {
		ListView list = screen.findViewById(R.id.msg_resp_list);
		DataStore db = DataStore.getInstance(screen);
		// Rows named ads have no stored message to look up, so they are skipped before getMessage
		// is called.
		for (int i = 0; i < screen.items.size(); i++) {
			String id = screen.items.get(i).getName();
			if (!id.equals("ads") && fileName.equals(db.getMessage(id).getFileName())) {
				// A new view is built for the matching row, with no existing view passed in for
				// reuse.
				android.view.View row = list.getAdapter().getView(i, null, list);
				(icon ? row.findViewById(R.id.msg_resp_img) : row).performClick();
				return;
			}
		}
		// Reached only when no row carries the file name.
		throw new AssertionError("no reply with " + fileName);
	}
}
