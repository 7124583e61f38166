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

	static String dialog() {
		android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	@Test
	public void explore2() throws Exception {
		long t0 = System.currentTimeMillis();
		TestSupport.registerPhone("5550201");
		CC_MainScreen ms = TestSupport.waitForScreen(CC_MainScreen.class, 5000);
		DataStore db = DataStore.getInstance(ms);
		TestSupport.idleUntil(() -> db.getCounter("SCH1", "num_nthread") > 0, 20000);
		System.out.println("P9 ms type=" + ms.screenType + " nthread=" + db.getCounter("SCH1", "num_nthread") + " t=" + (System.currentTimeMillis() - t0));
		for (GroupRecord g : db.getAllGroups("SCH1")) System.out.println("P9 group " + g.groupId + " owner=" + g.owner + " th=" + g.threadCount + " un=" + g.unreadCount + " fl=" + g.flags);
		ms.findViewById(R.id.msrl1).performClick();
		CC_Group gr = TestSupport.waitForScreen(CC_Group.class, 5000);
		for (Group it : gr.groupItems) System.out.println("P9 item " + it.getId() + " / " + it.getName() + " " + it.getTotalThreads() + " " + it.getUnreadThreads());
		ms.findViewById(R.id.msrl4).performClick();
		CC_Adm adm = TestSupport.waitForScreen(CC_Adm.class, 5000);
		adm.findViewById(R.id.adm_create_btn).performClick();
		CC_Group_Create gc = TestSupport.waitForScreen(CC_Group_Create.class, 5000);
		((android.widget.EditText) gc.findViewById(R.id.egn)).setText("Chess club");
		((android.widget.EditText) gc.findViewById(R.id.egdesc)).setText("Fridays");
		gc.findViewById(R.id.gc_done_btn).performClick();
		TestSupport.idleUntil(() -> dialog() != null, 20000);
		System.out.println("P9 create dialog: " + dialog() + " t=" + (System.currentTimeMillis() - t0));
		TestSupport.idleUntil(() -> db.getAllGroups("SCH1").size() > 2, 20000);
		for (GroupRecord g : db.getAllGroups("SCH1")) System.out.println("P9 group " + g.groupId + " owner=" + g.owner + " th=" + g.threadCount + " un=" + g.unreadCount + " fl=" + g.flags);
		adm.findViewById(R.id.adm_join_btn).performClick();
		CC_Group_Join gj = TestSupport.waitForScreen(CC_Group_Join.class, 5000);
		((android.widget.EditText) gj.findViewById(R.id.egpsc)).setText("628301");
		android.app.AlertDialog before = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		gj.findViewById(R.id.gj_done_btn).performClick();
		TestSupport.idleUntil(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != before, 20000);
		System.out.println("P9 join dialog: " + dialog() + " t=" + (System.currentTimeMillis() - t0));
		TestSupport.idleUntil(() -> db.getGroup("SCH1G5B") != null, 20000);
		for (GroupRecord g : db.getAllGroups("SCH1")) System.out.println("P9 group " + g.groupId + " owner=" + g.owner + " th=" + g.threadCount + " un=" + g.unreadCount + " fl=" + g.flags);
		adm.findViewById(R.id.adm_child_btn).performClick();
		CC_ParentMenu pm = TestSupport.waitForScreen(CC_ParentMenu.class, 5000);
		((android.widget.EditText) pm.findViewById(R.id.ecfn)).setText("Ava");
		((android.widget.EditText) pm.findViewById(R.id.ecln)).setText("Brown");
		((android.widget.EditText) pm.findViewById(R.id.ecstid)).setText("ST901");
		android.app.AlertDialog before2 = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		pm.findViewById(R.id.par_done_btn).performClick();
		TestSupport.idleUntil(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != before2, 20000);
		System.out.println("P9 parent dialog: " + dialog() + " t=" + (System.currentTimeMillis() - t0));
		TestSupport.idleUntil(() -> AppSession.getInstance().getAds().size() > 1, 20000);
		System.out.println("P9 schools " + AppSession.getInstance().getAds().size());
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
