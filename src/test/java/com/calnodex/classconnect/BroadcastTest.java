/*
 * Drives the staff broadcast screens under Robolectric against a `StubServer`, with a `PeerPhone`
 * receiving as a parent. Each test resets `TestSupport` and starts a fresh server, and `tearDown`
 * stops it again. `broadcast` walks the screens from management through group choice to composing,
 * then returns the copy the peer received; tests decrypt that copy with its message id and then
 * poll `DataStore` for flags, body kind or unread counters. One test skips the network and writes
 * twelve sent records of each kind straight into the store, to check that four lists page past
 * their ad row.
 */
package com.calnodex.classconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A staff phone broadcasts to a group; a parent answers; the sender sees the answers. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {
	StubServer server;
	/**
	 * Stays null in tests that never connect a peer, which is why `tearDown` checks it before
	 * closing.
	 */
	PeerPhone parent;

	@Before
	public void setUp() throws Exception {
		// The reset runs before the server starts, so every test begins from the same reset state.
		TestSupport.reset();
		server = StubServer.start();
	}

	@After
	public void tearDown() throws Exception {
		if (parent != null) {
			parent.close();
		}
		server.stop();
	}

	/** CC_Mgmt → CC_Group_Select (the group ticked, Done) → CC_Create_Bcast → send; the peer's copy. */
	JSONObject broadcast(CC_Mgmt mgmt, String gid, String text) throws Exception {
		// The broadcast button opens `CC_Group_Select`, and `waitForScreen` allows it up to 5000
		// ms to appear.
		mgmt.findViewById(R.id.mgmt_bcast_btn).performClick();
		CC_Group_Select select = TestSupport.waitForScreen(CC_Group_Select.class, 5000);
		// Clicks the list row at the index of the matching entry in `select.groups`, so the rows
		// are taken to follow that list's order; a gid that matches no group clicks nothing.
		for (int i = 0; i < select.groups.size(); i++) {
			if (gid.equals(select.groups.get(i).getCode())) {
				MessageTest.row(select.findViewById(R.id.group_sel_list), i).performClick();
			}
		}
		select.findViewById(R.id.grp_sel_done_btn).performClick();
		CC_Create_Bcast create = TestSupport.waitForScreen(CC_Create_Bcast.class, 5000);
		// The compose screen must be handed the sender's uid, the same "U101" the peer's filter
		// below matches as `r_uid`.
		assertEquals("U101", create.getIntent().getStringExtra("uid"));
		// a Drive document that cannot be read is not attached; the text goes out
		AttachmentTest.pick(create, R.id.bmsg_thr_att_button, AttachmentTest.UNREADABLE_DRIVE);
		MessageTest.send(create, R.id.bmsg_thr_new, R.id.bmsg_thr_send_button, text);
		// After a send, the compose screen finishes itself instead of staying open.
		assertTrue(create.isFinishing());
		// Waits up to 20 s for a `cc_msg` sent by U101 to this group, and returns that message to
		// the caller.
		return parent.waitFor("cc_msg", m -> m.optString("r_uid").equals("U101") && m.optString("gid").equals(gid), 20000);
	}

	@Test
	public void broadcastReachesGroupAndIsAcked() throws Exception {
		CC_Mgmt mgmt = MessageTest.staffMgmt();
		// Management comes up before the peer connects, so the broadcast is the first group
		// message the peer sees.
		parent = PeerPhone.connect(server.url, "5550201");
		JSONObject got = broadcast(mgmt, "SCH1G5", "School closes at noon");
		assertNotNull(got);
		String mid = got.getString("msgid");
		assertEquals("SCH1G5", got.getString("gid"));
		// `PeerPhone.decrypt` takes the message id along with the content, so the received `msgid`
		// is needed to read the text.
		assertEquals("School closes at noon", PeerPhone.decrypt(mid, got.getString("content")));
		DataStore db = DataStore.getInstance(mgmt);
		// Polls with equality rather than a bit test: the stored copy's flags must become exactly
		// 4, the value the other test gives sent broadcasts.
		assertTrue(TestSupport.idleUntil(() -> db.getMessage(mid).getFlags() == 4, 20000));
	}

	@Test
	public void olderSentBroadcastsAndPrivateMessagesLoadPastTheAdRow() throws Exception {
		CC_Mgmt mgmt = MessageTest.staffMgmt();
		DataStore db = DataStore.getInstance(mgmt);
		// Waits up to 30 s until SCH1 has ads, so that every list below carries the ad row the
		// checks refer to.
		assertTrue(TestSupport.idleUntil(() -> !db.hasNoAdsForSchool("SCH1"), 30000));
		// nothing sent yet: the one row of the list says so and takes no menu
		MessageTest.row(mgmt.findViewById(R.id.mgmt_list), 0).performClick();
		assertTrue(AdsTest.lastRowTakesNoMenu(TestSupport.waitForScreen(CC_Msg_Bcast_List.class, 5000).findViewById(R.id.msg_bcast_list)));
		// twelve sent broadcasts (4) and private messages (128); the 4th, of a newer version, and the 11th cannot be decrypted
		for (int i = 0; i < 12; i++) {
			for (int kind : new int[] {4, 128}) {
				String mid = "s" + kind + "_" + i;
				String content = i == 3 || i == 10 ? "not a cipher text" : AppSession.encryptString(mid, "Sent " + i);
				db.addMessage(new MessageRecord(mid, "", content, "", "U101", "SCH1G5", "", "", "U101", "SCH1", 0, 0,
						"Brian Okafor", "Grade 5", System.currentTimeMillis() - i * 60000L, i == 3 ? 2 : 1, kind, 1));
			}
			// and twelve answers to the newest of each
			MessageTest.stored(db, "SCH1G5", "b" + i, "s4_0", i, i == 10 ? null : "Answer " + i);
			MessageTest.stored(db, "SCH1G5", "p" + i, "s128_0", i, i == 10 ? null : "Answer " + i);
		}
		// A document answer, `d4`, is added to `s4_0`, making thirteen answers to that broadcast.
		MessageTest.storedDocument(db, "SCH1G5", "d4", "s4_0");
		MessageTest.row(mgmt.findViewById(R.id.mgmt_list), 0).performClick();
		CC_Msg_Bcast_List sent = TestSupport.waitForScreen(CC_Msg_Bcast_List.class, 5000);
		// The first page shows 11 items. After scrolling to the top, twelve items have a kind
		// starting with "s", which equals the records of one kind, so both unreadable ones still
		// get rows.
		assertEquals(11, sent.messageItems.size());
		MessageTest.scrollToTop(sent.findViewById(R.id.msg_bcast_list));
		assertEquals(12, sent.messageItems.stream().filter(m -> m.getKind().startsWith("s")).count());
		assertTrue(AdsTest.lastRowTakesNoMenu(sent.findViewById(R.id.msg_bcast_list)));
		// Scrolling changes row positions, so the newest broadcast is found by scanning; if it
		// were missing, `get` would throw rather than loop forever.
		int newest = 0;
		while (!sent.messageItems.get(newest).getKind().equals("s4_0")) {
			newest++;
		}
		MessageTest.row(sent.findViewById(R.id.msg_bcast_list), newest).performClick();
		CC_Msg_Bcast_Resp_List answers = TestSupport.waitForScreen(CC_Msg_Bcast_Resp_List.class, 5000);
		// The answers page the same way: 11 at first, then twelve "b" answers, with the document
		// answer `d4` sorted first.
		assertEquals(11, answers.responses.size());
		MessageTest.scrollToTop(answers.findViewById(R.id.msg_bcast_resp_list));
		assertEquals(12, answers.responses.stream().filter(r -> r.getUrl().startsWith("b")).count());
		assertEquals("d4", answers.responses.get(0).getUrl());
		assertTrue(MessageTest.reusedRowKeepsNoTap(answers.findViewById(R.id.msg_bcast_resp_list), 0, R.id.msg_bcast_resp_img));
		assertTrue(AdsTest.lastRowTakesNoMenu(answers.findViewById(R.id.msg_bcast_resp_list)));
		// Row 1 of the management list leads to private messages, which are checked with the same
		// paging rules, keyed by message id.
		MessageTest.row(mgmt.findViewById(R.id.mgmt_list), 1).performClick();
		CC_Msg_Indv_List indv = TestSupport.waitForScreen(CC_Msg_Indv_List.class, 5000);
		assertEquals(11, indv.messageItems.size());
		MessageTest.scrollToTop(indv.findViewById(R.id.msg_indv_list));
		assertEquals(12, indv.messageItems.stream().filter(m -> m.getMessageId().startsWith("s")).count());
		assertTrue(AdsTest.lastRowTakesNoMenu(indv.findViewById(R.id.msg_indv_list)));
		newest = 0;
		while (!indv.messageItems.get(newest).getMessageId().equals("s128_0")) {
			newest++;
		}
		MessageTest.row(indv.findViewById(R.id.msg_indv_list), newest).performClick();
		CC_Indv_Msg_Response replies = TestSupport.waitForScreen(CC_Indv_Msg_Response.class, 5000);
		assertEquals(11, replies.items.size());
		MessageTest.scrollToTop(replies.findViewById(R.id.msg_resp_list));
		// After scrolling, the twelve replies to `s128_0` are those whose name starts with "p".
		assertEquals(12, replies.items.stream().filter(r -> r.getName().startsWith("p")).count());
		assertTrue(AdsTest.lastRowTakesNoMenu(replies.findViewById(R.id.msg_resp_list)));
	}

	@Test
	public void sentBroadcastListsItsResponsesAndIsRecalled() throws Exception {
		CC_Mgmt mgmt = MessageTest.staffMgmt();
		parent = PeerPhone.connect(server.url, "5550201");
		String mid = broadcast(mgmt, "SCH1G5", "Bring the signed form").getString("msgid");
		// The nanoTime suffix keeps the answer's id unique; `pmsgid` ties the answer to the
		// broadcast it replies to.
		JSONObject answer = new JSONObject().put("msgid", "U201" + System.nanoTime()).put("pmsgid", mid)
				.put("r_uid", "U101").put("sid", "SCH1").put("from_name", "Laura Stone").put("ver", "1");
		parent.send(answer, "Signed and sent");
		DataStore db = DataStore.getInstance(mgmt);
		// The answer is taken in once the stored broadcast's body kind becomes 1; it also raises
		// the school's `bcast_unrd` counter to 1.
		assertTrue(TestSupport.idleUntil(() -> db.getMessage(mid).bodyKind == 1, 20000));
		assertEquals(1, db.getCounter("SCH1", "bcast_unrd"));

		MessageTest.row(mgmt.findViewById(R.id.mgmt_list), 0).performClick();
		CC_Msg_Bcast_List sent = TestSupport.waitForScreen(CC_Msg_Bcast_List.class, 5000);
		// Merely opening the sent list resets the unread counter to 0.
		assertEquals(0, db.getCounter("SCH1", "bcast_unrd"));
		assertEquals("Bring the signed form", sent.messageItems.get(0).getTitle());
		assertEquals("Responses: 1", sent.messageItems.get(0).getText());
		MessageTest.row(sent.findViewById(R.id.msg_bcast_list), 0).performClick();
		CC_Msg_Bcast_Resp_List responses = TestSupport.waitForScreen(CC_Msg_Bcast_Resp_List.class, 5000);
		// Each response row keeps the answer's text in its path field.
		assertEquals("Signed and sent", responses.responses.get(0).getPath());
		// Closes the responses screen so the recall below acts on the sent list.
		responses.finish();
		// Recall from the sent list: the group gets the recall of that id
		RecallTest.contextAction(sent.findViewById(R.id.msg_bcast_list), 0, "Recall Message");
		// The recall sets bit 0x800 on the stored message; masking keeps the check independent of
		// its other bits.
		assertEquals(0x800, db.getMessage(mid).getFlags() & 0x800);
		// The recall arrives at the peer as a message with flags "4096" whose decrypted content is
		// the recalled message's id.
		JSONObject recall = parent.waitFor("cc_msg", m -> m.optString("flags").equals("4096"), 20000);
		assertEquals(mid, PeerPhone.decrypt(recall.getString("msgid"), recall.getString("content")));
	}
}
