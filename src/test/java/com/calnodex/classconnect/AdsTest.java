package com.calnodex.classconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The server's ads are stored, shown as a row in a message list, opened, counted and reported. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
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

	/** The app's ads of SCH1, registered as U101: both seeded ads with their image and document. */
	DataStore registerAndGetAds() throws Exception {
		TestSupport.registerPhone("5550101");
		DataStore store = DataStore.getInstance(TestSupport.app());
		File files = TestSupport.app().getFilesDir();
		assertTrue(TestSupport.idleUntil(() -> store.getAd(1) != null && store.getAd(2) != null
				&& new File(files, "ad_bookfair.png").exists() && new File(files, "ad_sports.png").exists()
				&& new File(files, "ad_bookfair_info.txt").exists(), 30000));
		return store;
	}

	/** A day passes (the stored ads age past their 23 h) and the service connects again. */
	void nextDayReconnect(DataStore store) {
		store.getWritableDatabase().execSQL("UPDATE tbl_ads SET timestamp = timestamp - 86400000");
		TestSupport.app().sendBroadcast(new Intent("CC_RestartConn"));
	}

	/** The views of the ad the server has been told of. */
	int serverCount(int adId) {
		try {
			JSONArray ads = server.state().getJSONArray("ads");
			for (int i = 0; i < ads.length(); i++) {
				if (ads.getJSONObject(i).getInt("adid") == adId) {
					return ads.getJSONObject(i).getInt("curcnt");
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return -1;
	}

	/** The list is drawn; a long press on its last row (an ad, or the placeholder of an empty list) opens no menu. */
	static boolean lastRowTakesNoMenu(ListView list) {
		shadowOf(list).populateItems();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		list.getChildAt(list.getChildCount() - 1).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog() == before;
	}

	@Test
	public void adIsStoredShownOpenedCountedAndReported() throws Exception {
		DataStore store = registerAndGetAds();
		PeerPhone peer = PeerPhone.connect(server.url, "5550102");
		peer.send(new JSONObject().put("msgid", "adtopic0001").put("gid", "SCH1G5").put("sid", "SCH1")
				.put("from_name", "Carla Mendes").put("to_name", "Grade 5"), "Bring a book for the fair");
		assertTrue(TestSupport.idleUntil(() -> store.getMessage("adtopic0001") != null, 20000));
		peer.close();

		Intent open = new Intent(TestSupport.app(), CC_Msg_List.class).putExtra("gid", "SCH1G5");
		CC_Msg_List list = Robolectric.buildActivity(CC_Msg_List.class, open).setup().get();
		ListView view = list.findViewById(R.id.msg_thr_list);
		int last = view.getAdapter().getCount() - 1;
		assertEquals("ads", list.items.get(last).getMessageId());
		view.getAdapter().getView(last, null, view).performClick();
		AdItem ad = store.getAd(list.items.get(last).getAdId());
		Intent shown = shadowOf(TestSupport.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, shown.getAction());
		assertEquals(ad.getUrl(), shown.getDataString());
		assertEquals(1, ad.getRunCount());
		assertTrue(lastRowTakesNoMenu(view));
		// stored ads of no kind the school shows: the ad row finds none, and its view gives way to a topic row when reused
		store.getWritableDatabase().execSQL("UPDATE tbl_ads SET ads_pri = -ads_pri");
		ListView rows = Robolectric.buildActivity(CC_Msg_List.class, open).setup().get().findViewById(R.id.msg_thr_list);
		View adRow = rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows);
		assertNotSame(adRow, rows.getAdapter().getView(0, adRow, rows));
		store.getWritableDatabase().execSQL("UPDATE tbl_ads SET ads_pri = -ads_pri");

		nextDayReconnect(store);
		assertTrue(TestSupport.idleUntil(() -> serverCount(ad.getId()) == 1, 20000));
	}

	@Test
	public void adPastItsCountIsNotShownAgain() throws Exception {
		DataStore store = registerAndGetAds();
		// the ad row of SCH1 shown twice (the second ad then) and tapped once: ad 2 (maxcnt 1) has run out
		AppSession.getInstance().getAdForSchool("SCH1");
		assertEquals(2, AppSession.getInstance().getAdForSchool("SCH1").getId());
		store.incrementAdRunCount(2);

		nextDayReconnect(store);
		assertTrue(TestSupport.idleUntil(() -> store.hasNoAdsForSchool("SCH1"), 20000));
		assertEquals(1, serverCount(2));
		TestSupport.app().sendBroadcast(new Intent("CC_RestartConn"));
		assertTrue(TestSupport.idleUntil(() -> store.getAd(1) != null, 20000));
		assertNull(store.getAd(2));
	}
}
