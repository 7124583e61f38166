package com.calnodex.classconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Topics and replies in a group between two phones of one school. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
	StubServer server;
	PeerPhone peer;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		server = StubServer.start();
	}

	@After
	public void tearDown() throws Exception {
		if (peer != null) {
			peer.close();
		}
		server.stop();
	}

	/** Registers the app as staff U101 (CC_Main on) and opens the school's management view. */
	static CC_Mgmt staffMgmt() throws Exception {
		return staffMgmt("5550101");
	}

	static CC_Mgmt staffMgmt(String phone) throws Exception {
		TestSupport.registerPhone(phone);
		CC_MainScreen main = TestSupport.waitForScreen(CC_MainScreen.class, 5000);
		main.findViewById(R.id.msrl1).performClick();
		return TestSupport.waitForScreen(CC_Mgmt.class, 5000);
	}

	/** Taps the management row of that group and returns the screen it opens. */
	static <T extends Activity> T openGroup(CC_Mgmt mgmt, String gid, Class<T> screen) throws Exception {
		for (int i = 0; i < mgmt.items.size(); i++) {
			if (gid.equals(mgmt.items.get(i).getGroupId())) {
				row(mgmt.findViewById(R.id.mgmt_list), i).performClick();
			}
		}
		return TestSupport.waitForScreen(screen, 5000);
	}

	static View row(View list, int position) {
		ListView lv = (ListView) list;
		return lv.getAdapter().getView(position, null, lv);
	}

	/** Types the text into the compose field and taps send. */
	static void send(Activity screen, int field, int button, String text) {
		((EditText) screen.findViewById(field)).setText(text);
		screen.findViewById(button).performClick();
	}

	/** A topic from the peer to a group, as the app's wire format has it. */
	static JSONObject topic(PeerPhone p, String gid) throws Exception {
		String id = p.uid + System.nanoTime();
		return new JSONObject().put("msgid", id).put("gid", gid).put("r_gid", gid).put("sid", "SCH1")
				.put("from_name", "Carla Mendes").put("ver", "1");
	}

	/** The row of the list showing that message id (ListItem rows of CC_Msg_List). */
	static int rowOf(CC_Msg_List list, String mid) {
		for (int i = 0; i < list.items.size(); i++) {
			if (mid.equals(list.items.get(i).getMessageId())) {
				return i;
			}
		}
		return -1;
	}

	/** The peer sends the message; waits until the app has stored it. */
	static String receive(PeerPhone peer, DataStore db, JSONObject msg, String text) throws Exception {
		peer.send(msg, text);
		String mid = msg.getString("msgid");
		assertTrue(TestSupport.idleUntil(() -> db.getMessage(mid) != null, 20000));
		return mid;
	}

	@Test
	public void topicIsStoredPendingSentAndAckedWithServerTime() throws Exception {
		CC_Mgmt mgmt = staffMgmt();
		peer = PeerPhone.connect(server.url, "5550102");
		DataStore db = DataStore.getInstance(mgmt);
		String[] screens = {"SCH1G5", "SCH1MNT01"};
		for (String gid : screens) {
			Class<? extends Activity> screen = gid.contains("MNT") ? CC_Tch_Msg_List.class : CC_Msg_List.class;
			Activity list = openGroup(mgmt, gid, screen);
			// a Drive document that cannot be read is not attached; the text goes out
			AttachmentTest.pick(list, R.id.msg_thr_att_button, AttachmentTest.UNREADABLE_DRIVE);
			send(list, R.id.msg_thr_new, R.id.msg_thr_send_button, "Trip on " + gid);
			MessageRecord sent = db.getTopLevelMessages(gid, 10, 0, null, 61572).get(0);
			String mid = sent.getMessageId();
			assertEquals(0x10, sent.getFlags() & 0x10);
			ListView rows = list.findViewById(R.id.msg_thr_list);
			int last = rows.getAdapter().getCount() - 1;
			assertEquals("Pending", ((TextView) row(rows, last).findViewById(R.id.timestp)).getText().toString());
			JSONObject got = peer.waitFor("cc_msg", m -> m.optString("msgid").equals(mid), 20000);
			assertNotNull(got);
			assertEquals(gid, got.getString("gid"));
			assertEquals("Trip on " + gid, PeerPhone.decrypt(mid, got.getString("content")));
			assertTrue(TestSupport.idleUntil(() -> (db.getMessage(mid).getFlags() & 0x10) == 0, 20000));
			assertEquals(Long.parseLong(got.getString("timestamp")), db.getMessage(mid).getTimestamp());
			assertTrue(((TextView) row(rows, last).findViewById(R.id.timestp)).getText().toString().matches("\\d\\d/.*"));
			list.finish();
		}
	}

	@Test
	public void receivedTopicRefreshesListCountsAndNotifies() throws Exception {
		CC_Mgmt mgmt = staffMgmt();
		peer = PeerPhone.connect(server.url, "5550102");
		CC_Msg_List list = openGroup(mgmt, "SCH1G5", CC_Msg_List.class);
		DataStore db = DataStore.getInstance(list);
		JSONObject t = topic(peer, "SCH1G5");
		peer.send(t, "Bring a coat tomorrow");
		String mid = t.getString("msgid");
		assertTrue(TestSupport.idleUntil(() -> list.items.stream().anyMatch(i -> mid.equals(i.getMessageId())), 20000));
		assertEquals(1, db.getGroup("SCH1G5").unreadCount);
		assertEquals(1, db.getCounter("SCH1", "num_nthread"));
		assertEquals(1, db.getMessage(mid).getFlags() & 1);
		NotificationManager nm = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(TestSupport.idleUntil(() -> shadowOf(nm).getAllNotifications().size() == 1, 5000));
		View r = row(list.findViewById(R.id.msg_thr_list), rowOf(list, mid));
		assertEquals("Bring a coat tomorrow", ((TextView) r.findViewById(R.id.msg_thr)).getText().toString());
		// a reply to it refreshes the open replies screen
		r.performClick();
		CC_Msg_Response replies = TestSupport.waitForScreen(CC_Msg_Response.class, 5000);
		JSONObject reply = topic(peer, "SCH1G5").put("pmsgid", mid);
		peer.send(reply, "And gloves");
		assertTrue(TestSupport.idleUntil(() -> !replies.responseItems.isEmpty(), 20000));
		assertEquals("And gloves", replies.responseItems.get(0).getSubtitle());
		assertEquals(1, db.getMessage(mid).status);
	}

	@Test
	public void replyToTopicReachesOtherPhone() throws Exception {
		CC_Mgmt mgmt = staffMgmt();
		peer = PeerPhone.connect(server.url, "5550102");
		DataStore db = DataStore.getInstance(mgmt);
		String[] groups = {"SCH1G5", "SCH1MNT01"};
		for (String gid : groups) {
			String pmid = receive(peer, db, topic(peer, gid), "Who has the keys?");
			send(openReplies(mgmt, gid, pmid), R.id.msg_resp_new, R.id.msg_resp_send_button, "I have them");
			JSONObject got = peer.waitFor("cc_msg", m -> m.optString("pmsgid").equals(pmid), 20000);
			assertNotNull(got);
			assertEquals(gid, got.getString("gid"));
			assertEquals("I have them", PeerPhone.decrypt(got.getString("msgid"), got.getString("content")));
			assertEquals(1, db.getMessage(pmid).bodyKind);
		}
	}

	/** Opens the group's topic list and, from its row, the replies screen of that topic. */
	static Activity openReplies(CC_Mgmt mgmt, String gid, String pmid) throws Exception {
		if (gid.contains("MNT")) {
			CC_Tch_Msg_List list = openGroup(mgmt, gid, CC_Tch_Msg_List.class);
			int at = 0;
			while (!pmid.equals(list.items.get(at).getName())) {
				at++;
			}
			row(list.findViewById(R.id.msg_thr_list), at).performClick();
			return TestSupport.waitForScreen(CC_Tch_Msg_Response.class, 5000);
		}
		CC_Msg_List list = openGroup(mgmt, gid, CC_Msg_List.class);
		row(list.findViewById(R.id.msg_thr_list), rowOf(list, pmid)).performClick();
		return TestSupport.waitForScreen(CC_Msg_Response.class, 5000);
	}

	/** A topic (no parent) or reply of the peer U102 as the connection stores it; no text: one that cannot be decrypted. */
	static String stored(DataStore db, String gid, String mid, String pmsgid, int minutesAgo, String text) throws Exception {
		String content = text == null ? "not a cipher text" : AppSession.encryptString(mid, text);
		db.addMessage(new MessageRecord(mid, pmsgid, content, "", "U102", gid, gid, "", "", "SCH1", 0, 0,
				"Carla Mendes", null, System.currentTimeMillis() - minutesAgo * 60000L, 1, 0, 0));
		return mid;
	}

	/** A document message of the peer U102, not yet downloaded, twenty minutes old. */
	static void storedDocument(DataStore db, String gid, String mid, String pmsgid) {
		db.addMessage(new MessageRecord(mid, pmsgid, "", "plan.pdf", "U102", gid, gid, "", "", "SCH1", 0, 0,
				"Carla Mendes", null, System.currentTimeMillis() - 20 * 60000L, 1, 0x200, 0));
	}

	/** The document's row, drawn and then reused for the next row, keeps no tap of the document's on its image. */
	static boolean reusedRowKeepsNoTap(ListView rows, int documentRow, int imageId) {
		View reused = rows.getAdapter().getView(documentRow + 1, rows.getAdapter().getView(documentRow, null, rows), rows);
		return !reused.findViewById(imageId).hasOnClickListeners();
	}

	/** Scrolls the list to its top, where the screen loads the next page of older rows. */
	static void scrollToTop(ListView list) {
		shadowOf(list).getOnScrollListener().onScroll(list, 2, 3, list.getAdapter().getCount());
		TestSupport.idleFor(200);
	}

	@Test
	public void olderTopicsAndRepliesLoadPastTheAdRow() throws Exception {
		CC_Mgmt mgmt = staffMgmt();
		DataStore db = DataStore.getInstance(mgmt);
		assertTrue(TestSupport.idleUntil(() -> !db.hasNoAdsForSchool("SCH1"), 30000));
		// in a class group and the staff group, twelve topics and twelve replies to the newest; the eleventh of each cannot be decrypted
		for (int i = 0; i < 12; i++) {
			String text = i == 10 ? null : "Text " + i;
			stored(db, "SCH1G5", "t" + i, "", i, text);
			stored(db, "SCH1G5", "r" + i, "t0", i, text);
			stored(db, "SCH1MNT01", "m" + i, "", i, text);
			stored(db, "SCH1MNT01", "q" + i, "m0", i, text);
		}
		// and, oldest, documents: a topic of each group and a reply in the class group
		storedDocument(db, "SCH1G5", "d0", "");
		storedDocument(db, "SCH1G5", "d1", "t0");
		storedDocument(db, "SCH1MNT01", "d2", "");
		CC_Msg_List list = openGroup(mgmt, "SCH1G5", CC_Msg_List.class);
		assertEquals(11, list.items.size());
		scrollToTop(list.findViewById(R.id.msg_thr_list));
		assertEquals(12, list.items.stream().filter(i -> i.getMessageId().startsWith("t")).count());
		assertEquals("d0", list.items.get(0).getMessageId());
		assertTrue(reusedRowKeepsNoTap(list.findViewById(R.id.msg_thr_list), 0, R.id.msg_img));
		CC_Msg_Response replies = (CC_Msg_Response) openReplies(mgmt, "SCH1G5", "t0");
		assertEquals(11, replies.responseItems.size());
		scrollToTop(replies.findViewById(R.id.msg_resp_list));
		assertEquals(12, replies.responseItems.stream().filter(i -> i.getTitle().startsWith("r")).count());
		assertEquals("d1", replies.responseItems.get(0).getTitle());
		assertTrue(reusedRowKeepsNoTap(replies.findViewById(R.id.msg_resp_list), 0, R.id.msg_resp_img));
		assertTrue(AdsTest.lastRowTakesNoMenu(replies.findViewById(R.id.msg_resp_list)));
		CC_Tch_Msg_List staff = openGroup(mgmt, "SCH1MNT01", CC_Tch_Msg_List.class);
		assertEquals(11, staff.items.size());
		scrollToTop(staff.findViewById(R.id.msg_thr_list));
		assertEquals(12, staff.items.stream().filter(i -> i.getName().startsWith("m")).count());
		assertEquals("d2", staff.items.get(0).getName());
		assertTrue(reusedRowKeepsNoTap(staff.findViewById(R.id.msg_thr_list), 0, R.id.msg_img));
		assertTrue(AdsTest.lastRowTakesNoMenu(staff.findViewById(R.id.msg_thr_list)));
		CC_Tch_Msg_Response staffReplies = (CC_Tch_Msg_Response) openReplies(mgmt, "SCH1MNT01", "m0");
		assertEquals(11, staffReplies.displayedMessages.size());
		scrollToTop(staffReplies.findViewById(R.id.msg_resp_list));
		assertEquals(12, staffReplies.displayedMessages.stream().filter(i -> i.getTitle().startsWith("q")).count());
		assertTrue(AdsTest.lastRowTakesNoMenu(staffReplies.findViewById(R.id.msg_resp_list)));
	}

	@Test
	public void readingTopicAndReplyClearsUnreadMarksAndCounts() throws Exception {
		CC_Mgmt mgmt = staffMgmt();
		peer = PeerPhone.connect(server.url, "5550102");
		DataStore db = DataStore.getInstance(mgmt);
		String pmid = receive(peer, db, topic(peer, "SCH1G5"), "Sports kit list");
		String rmid = receive(peer, db, topic(peer, "SCH1G5").put("pmsgid", pmid), "Also a water bottle");
		assertEquals(1, db.getGroup("SCH1G5").unreadCount);
		assertTrue(TestSupport.idleUntil(() -> db.getMessage(pmid).status == 1, 5000));

		CC_Msg_List list = openGroup(mgmt, "SCH1G5", CC_Msg_List.class);
		row(list.findViewById(R.id.msg_thr_list), rowOf(list, pmid)).performClick();
		assertEquals(0, db.getMessage(pmid).getFlags() & 1);
		assertEquals(0, db.getGroup("SCH1G5").unreadCount);
		CC_Msg_Response replies = TestSupport.waitForScreen(CC_Msg_Response.class, 5000);
		assertEquals(rmid, replies.responseItems.get(0).getTitle());
		row(replies.findViewById(R.id.msg_resp_list), 0).performClick();
		assertEquals(0, db.getMessage(rmid).getFlags() & 1);
		assertEquals(0, db.getMessage(pmid).status);
	}

	@Test
	public void schoolTypeDecidesWhereStaffMayPost() throws Exception {
		// SCH2 is of type 20: staff topics may be posted, group topics are read-only
		CC_Mgmt mgmt = staffMgmt("5550110");
		CC_Msg_List group = openGroup(mgmt, "SCH2G9", CC_Msg_List.class);
		assertTrue(group.readOnly);
		assertEquals(View.GONE, group.findViewById(R.id.msg_thr_new).getVisibility());
		group.finish();
		CC_Tch_Msg_List staff = openGroup(mgmt, "SCH2MNT01", CC_Tch_Msg_List.class);
		assertEquals(View.VISIBLE, staff.findViewById(R.id.msg_thr_new).getVisibility());
	}
}
