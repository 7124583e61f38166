package com.calnodex.classconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A registered phone starts again, authenticates and resends what was left pending; a wrong
 * auth response is refused. The server's pushes change the schools and groups, and an
 * invalid-phone push leaves the "no longer registered" notice.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	StubServer server;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		server = StubServer.start();
		TestSupport.registerPhone("5550101");
		assertTrue(waitFor(() -> server.user("U101").getInt("online") > 0));
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	@Test
	public void restartAuthenticatesAndResendsPendingMessage() throws Exception {
		String mid = addPendingMessage();
		assertNotNull(restart());
		assertTrue(waitFor(() -> (store().getMessage(mid).getFlags() & 0x10) == 0));
		assertTrue(server.state().getJSONArray("messages").toString().contains(mid));
	}

	@Test
	public void wrongAuthResponseIsRefused() throws Exception {
		AppSession.getInstance().setUserRegCode("RGWRONG00000");
		String mid = addPendingMessage();
		restart();
		assertTrue(waitFor(() -> server.state().getJSONArray("log").toString().contains("\"cc_auth_fail\"")));
		assertEquals(0x10, store().getMessage(mid).getFlags() & 0x10);
		assertFalse(server.state().getJSONArray("messages").toString().contains(mid));
	}

	@Test
	public void authResponseDependsOnItsOwnChallengeAlone() throws Exception {
		AppSession session = AppSession.getInstance();
		String key = AesCipher.sha256Hex("U101", 32);
		String alone = session.encryptField(key, "5550101", "CHALLENGE8");
		session.encryptField(key, "5550101", "A-LONGER-CHALLENGE-20");
		assertEquals(alone, session.encryptField(key, "5550101", "CHALLENGE8"));
	}

	@Test
	public void serverPushesChangeSchoolsAndGroups() throws Exception {
		DataStore store = store();
		assertNotNull(store.getGroupListForSchool("SCH1"));
		server.push("disable_user", "U101", new JSONObject());
		assertTrue(waitFor(() -> groupsFlagged(0x4000)));
		server.push("enable_user", "U101", new JSONObject());
		assertTrue(waitFor(() -> groupsFlagged(0)));
		// the user has moved to the other school
		JSONObject sch2 = server.state().getJSONArray("schools").getJSONObject(1).put("numgrps", 0).put("groups", "[]");
		server.push("cc_update", "U101", new JSONObject().put("seqnum", "up1").put("numscls", 1).put("schools", new JSONArray().put(sch2)));
		assertTrue(waitFor(() -> store.getSchool("SCH2") != null && (store.getSchool("SCH1").stateFlags & 1) == 1 && groupsFlagged(0x4000)));
		server.push("inv_phone", "U101", new JSONObject());
		assertTrue(waitFor(() -> !AppSession.getInstance().isEnabled()));
		assertNotNull(TestSupport.waitForScreen(CC_MainScreen.class, 5000));
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notice.isShowing());
		assertTrue(shadowOf(notice).getMessage().toString().contains("no longer registered"));
	}

	interface Check {
		boolean holds() throws Exception;
	}

	static boolean waitFor(Check check) {
		return TestSupport.idleUntil(() -> {
			try {
				return check.holds();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, 30000);
	}

	static DataStore store() {
		return DataStore.getInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * Every group of U101 in SCH1 has the stale bit 0x4000 as given. Read one by one: the list
	 * getAllGroups fills is shared with the socket thread's update handler.
	 */
	static boolean groupsFlagged(int bit) {
		for (String gid : new String[] {"SCH1MNT01", "SCH1G5", "SCH1G5A"}) {
			GroupRecord g = store().getGroup(gid);
			if (g == null || (g.flags & 0x4000) != bit) {
				return false;
			}
		}
		return true;
	}

	/** A message a screen stored while it could not be sent (0x10), as CC_Msg_List writes it. */
	static String addPendingMessage() throws Exception {
		String mid = AppSession.getInstance().appendTimestamp("U101");
		store().addMessage(new MessageRecord(mid, "", AppSession.encryptString(mid, "Reading logs due Friday"), "", "U101",
				"SCH1G5A", "SCH1G5A", "", "", "SCH1", 0, 0, "Brian Okafor", null, System.currentTimeMillis(), 1, 0x10, 0));
		return mid;
	}

	/** A new process on the same phone: fresh statics, the database kept, the launcher started. */
	static CC_School restart() throws Exception {
		TestSupport.reset();
		Robolectric.buildActivity(CC_Main.class, new Intent(Intent.ACTION_MAIN)).setup();
		return TestSupport.waitForScreen(CC_School.class, 30000);
	}
}
