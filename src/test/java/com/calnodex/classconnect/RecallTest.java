/*
 * Tests recalling and deleting group messages on a staff member's management view, with a
 * PeerPhone as the other teacher. The context-menu helpers long-press a visible row, pick an entry
 * by its label and answer Yes to the confirmation. The first test recalls in both directions. The
 * app's own topic is checked on the peer and through the local flags and row status. The peer's
 * topic is recalled with a control message flagged "4096" whose content is the topic id. The
 * second test deletes a reply and then a whole thread, and checks the stored message fields and
 * the group's counters.
 */
package com.calnodex.classconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Recalling a topic between two phones; deleting a thread and a reply. */
@RunWith(RobolectricTestRunner.class)
public class RecallTest {
	StubServer server;
	/**
	 * Set only by tests that connect a peer; tearDown closes it before the server stops.
	 */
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

	/** Long-presses the shown row and returns the entries of its context menu. */
	static ListView menu(ListView list, int position) {
		// Idling lets the list lay out its children before a row is looked up by child index.
		TestSupport.idleFor(200);
		// Only visible rows are children, so the adapter position is turned into a child index by
		// subtracting the first visible position; position 5 with row 3 first visible is child 2.
		list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
		return ShadowAlertDialog.getLatestAlertDialog().getListView();
	}

	static int entry(ListView menu, String action) {
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (action.equals(menu.getAdapter().getItem(i).toString())) {
				return i;
			}
		}
		// -1 means the menu has no entry with that label, which the tests use to assert that an
		// action is gone.
		return -1;
	}

	/** Picks the context menu entry of the row and answers Yes. */
	static void contextAction(ListView list, int position, String action) {
		ListView menu = menu(list, position);
		menu.performItemClick(null, entry(menu, action), 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleFor(200);
	}

	@Test
	public void recallReachesTheOtherPhoneBothWays() throws Exception {
		CC_Mgmt mgmt = MessageTest.staffMgmt();
		peer = PeerPhone.connect(server.url, "5550102");
		DataStore db = DataStore.getInstance(mgmt);
		CC_Msg_List list = MessageTest.openGroup(mgmt, "SCH1G5", CC_Msg_List.class);
		MessageTest.send(list, R.id.msg_thr_new, R.id.msg_thr_send_button, "Wrong date, sorry");
		String mid = list.items.get(list.items.size() - 1).getMessageId();
		assertNotNull(peer.waitFor("cc_msg", m -> m.optString("msgid").equals(mid), 20000));
		// Waits for bit 0x10 of the sent message's stored flags to clear before the recall is
		// attempted.
		assertTrue(TestSupport.idleUntil(() -> (db.getMessage(mid).getFlags() & 0x10) == 0, 20000));

		ListView rows = list.findViewById(R.id.msg_thr_list);
		contextAction(rows, MessageTest.rowOf(list, mid), "Recall Message");
		// Bit 0x800 is set on the local copy as soon as the recall is confirmed, without waiting
		// for the peer.
		assertEquals(0x800, db.getMessage(mid).getFlags() & 0x800);
		JSONObject recall = peer.waitFor("cc_msg", m -> m.optString("flags").equals("4096"), 20000);
		assertNotNull(recall);
		String recallId = recall.getString("msgid");
		assertEquals(mid, PeerPhone.decrypt(recallId, recall.getString("content")));
		// The id of the recall message the app sent must not end up as a stored message.
		assertTrue(TestSupport.idleUntil(() -> db.getMessage(recallId) == null, 20000));
		TextView status = MessageTest.row(rows, MessageTest.rowOf(list, mid)).findViewById(R.id.status);
		assertEquals("Recalled message", status.getText().toString());
		// After a recall, the row's context menu no longer offers Recall Message.
		assertEquals(-1, entry(menu(rows, MessageTest.rowOf(list, mid)), "Recall Message"));

		// the peer recalls its own topic: the app keeps it with the recall notice as its text
		String theirs = MessageTest.receive(peer, db, MessageTest.topic(peer, "SCH1G5"), "Meeting at 3");
		JSONObject control = MessageTest.topic(peer, "SCH1G5").put("flags", "4096");
		String before = db.getMessage(theirs).getAttachmentName();
		peer.send(control, theirs);
		// The peer's recall changes the stored attachment name of its topic; the test waits for
		// that change before reopening the list to read the row's new text.
		assertTrue(TestSupport.idleUntil(() -> !before.equals(db.getMessage(theirs).getAttachmentName()), 20000));
		list.finish();
		CC_Msg_List again = MessageTest.openGroup(mgmt, "SCH1G5", CC_Msg_List.class);
		rows = again.findViewById(R.id.msg_thr_list);
		TextView text = MessageTest.row(rows, MessageTest.rowOf(again, theirs)).findViewById(R.id.msg_thr);
		assertEquals("Please note that this message has been recalled by the sender", text.getText().toString());
		assertEquals(-1, entry(menu(rows, MessageTest.rowOf(again, theirs)), "Recall Message"));
		// The peer's control message is not stored either.
		assertNull(db.getMessage(control.getString("msgid")));
	}

	@Test
	public void deletingThreadAndReplyUpdatesCounts() throws Exception {
		CC_Mgmt mgmt = MessageTest.staffMgmt();
		peer = PeerPhone.connect(server.url, "5550102");
		DataStore db = DataStore.getInstance(mgmt);
		String a = MessageTest.receive(peer, db, MessageTest.topic(peer, "SCH1G5"), "Topic A");
		String r = MessageTest.receive(peer, db, MessageTest.topic(peer, "SCH1G5").put("pmsgid", a), "Reply to A");
		String b = MessageTest.receive(peer, db, MessageTest.topic(peer, "SCH1G5"), "Topic B");
		// Two topics are unread, and topic a has bodyKind 1 once its reply is in.
		assertTrue(TestSupport.idleUntil(() -> db.getGroup("SCH1G5").unreadCount == 2 && db.getMessage(a).bodyKind == 1, 5000));

		CC_Msg_List list = MessageTest.openGroup(mgmt, "SCH1G5", CC_Msg_List.class);
		ListView rows = list.findViewById(R.id.msg_thr_list);
		MessageTest.row(rows, MessageTest.rowOf(list, a)).performClick();
		CC_Msg_Response replies = TestSupport.waitForScreen(CC_Msg_Response.class, 5000);
		contextAction(replies.findViewById(R.id.msg_resp_list), 0, "Delete Message");
		assertNull(db.getMessage(r));
		// Deleting the only reply sets the thread's bodyKind and status back to 0.
		assertEquals(0, db.getMessage(a).bodyKind);
		assertEquals(0, db.getMessage(a).status);
		assertTrue(replies.responseItems.stream().noneMatch(i -> r.equals(i.getTitle())));

		contextAction(rows, MessageTest.rowOf(list, b), "Delete Message Thread");
		assertNull(db.getMessage(b));
		assertEquals(-1, MessageTest.rowOf(list, b));
		// Only topic a remains, and deleting unread topic b also lowers the unread count to 0.
		assertEquals(1, db.getGroup("SCH1G5").threadCount);
		assertEquals(0, db.getGroup("SCH1G5").unreadCount);
	}
}
