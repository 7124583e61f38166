package com.calnodex.classconnect;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class P9ExploreTest {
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

	@Test
	public void explore() throws Exception {
		long t0 = System.currentTimeMillis();
		CC_School school = TestSupport.registerPhone("5550101");
		System.out.println("P9 registered " + (System.currentTimeMillis() - t0));
		CC_MainScreen ms = TestSupport.waitForScreen(CC_MainScreen.class, 5000);
		System.out.println("P9 mainscreen " + ms + " type=" + ms.screenType + " t=" + (System.currentTimeMillis() - t0));
		DataStore db = DataStore.getInstance(ms);
		TestSupport.idleUntil(() -> db.getGroupListForSchool("SCH1") != null && db.getCounter("SCH1", "num_nthread") > 0, 30000);
		System.out.println("P9 grouplist " + db.getGroupListForSchool("SCH1") + " nthread=" + db.getCounter("SCH1", "num_nthread") + " t=" + (System.currentTimeMillis() - t0));
		for (GroupRecord g : db.getAllGroups("SCH1")) System.out.println("P9 group " + g.groupId + " owner=" + g.owner + " th=" + g.threadCount + " un=" + g.unreadCount + " fl=" + g.flags + " pass=" + g.getPasscode());
		CC_School s2 = Robolectric.buildActivity(CC_School.class, new Intent()).setup().get();
		CC_MainScreen ms2 = TestSupport.waitForScreen(CC_MainScreen.class, 5000);
		System.out.println("P9 ms2 type=" + ms2.screenType + " badge=" + ((TextView) ms2.findViewById(R.id.mstxt11)).getText() + "/" + ((TextView) ms2.findViewById(R.id.mstxt21)).getText());
		ms2.findViewById(R.id.msrl1).performClick();
		CC_Mgmt mg = TestSupport.waitForScreen(CC_Mgmt.class, 5000);
		ListView lv = mg.findViewById(R.id.mgmt_list);
		System.out.println("P9 mgmt count=" + lv.getAdapter().getCount());
		for (GroupItem3 it : mg.items) System.out.println("P9 item " + it.getName() + " / " + it.getGroupId() + " " + it.getTotalCount() + " " + it.getUnreadCount());
	}
}
