/*
 * Registers a phone through the full first-run flow against a locally started node server, then
 * has a second connected phone post an event to one class group. It waits until the app's local
 * store counts both a new topic and a new event for that school, and checks that the main screen
 * opened in single-school mode with the school name and two badges reading 1. setUp clears process
 * statics before starting the server, and tearDown closes the peer only if the test connected one.
 */
package com.calnodex.classconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The school list; one school opens its dashboard, whose badges count new topics and events. */
@RunWith(RobolectricTestRunner.class)
public class SchoolTest {
	/**
	 * A new server process and port are made in each setUp and stopped in tearDown, so tests share
	 * no server state.
	 */
	StubServer server;
	/**
	 * Stays null unless a test connects a second phone, which is why tearDown checks it.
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

	@Test
	public void oneSchoolOpensItsDashboardWithBadges() throws Exception {
		// Registration ends once CC_School opens, and a single listed school is what later puts
		// the main screen in mode "one".
		CC_School schools = TestSupport.registerPhone("5550201");
		assertEquals(1, schools.schools.size());
		// the teacher of Grade 5A (U101) posts an event; the seeded welcome topic is waiting too
		peer = PeerPhone.connect(server.url, "5550101");
		JSONObject evt = new JSONObject().put("id", 0).put("msgId", "sch1evt").put("uid", "U101").put("name", "Sports day")
				.put("desc", "").put("location", "Field").put("color", 4).put("start", 930).put("end", 1045)
				.put("startDay", 5).put("endDay", 5).put("startMonth", 6).put("endMonth", 6)
				.put("startYear", 2030).put("endYear", 2030).put("flag", 0);
		// The header's msgid matches the body's msgId, and the event itself travels as the message
		// text.
		peer.send(new JSONObject().put("msgid", "sch1evt").put("gid", "SCH1G5A").put("sid", "SCH1").put("flags", "8192")
				.put("from_name", "Brian Okafor").put("to_name", "Grade 5A"), evt.toString());
		DataStore db = DataStore.getInstance(schools);
		// Both counters are polled because the seeded topic and the new event arrive separately,
		// with the main looper run between polls for up to 20 s.
		assertTrue(TestSupport.idleUntil(() -> db.getCounter("SCH1", "num_nthread") > 0 && db.getCounter("SCH1", "num_evnt") > 0, 20000));

		// waitForScreen also runs any services the app started and passes over other screens.
		CC_MainScreen main = TestSupport.waitForScreen(CC_MainScreen.class, 5000);
		assertEquals("one", main.mode);
		assertTrue(((TextView) main.findViewById(R.id.sctxt)).getText().toString().startsWith("Maple Grove Primary School"));
		// Each badge reads "1", matching the one topic and one event counted above.
		assertEquals("1", ((TextView) main.findViewById(R.id.mstxt11)).getText().toString());
		assertEquals("1", ((TextView) main.findViewById(R.id.mstxt21)).getText().toString());
	}
}
