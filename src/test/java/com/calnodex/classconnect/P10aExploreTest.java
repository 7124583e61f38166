package com.calnodex.classconnect;

import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class P10aExploreTest {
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
		TestSupport.registerPhone("5550101");
		PeerPhone peer = PeerPhone.connect(server.url, "5550102");
		CC_MainScreen ms = TestSupport.waitForScreen(CC_MainScreen.class, 5000);
		System.out.println("P10 mainscreen type=" + ms.screenType + " t=" + (System.currentTimeMillis() - t0));
		ms.findViewById(R.id.msrl1).performClick();
		CC_Mgmt mg = TestSupport.waitForScreen(CC_Mgmt.class, 5000);
		for (int i = 0; i < mg.items.size(); i++) System.out.println("P10 item " + i + " " + mg.items.get(i).getName());
		int idx = -1;
		for (int i = 0; i < mg.items.size(); i++) if ("SCH1G5".equals(mg.items.get(i).getName())) idx = i;
		mg.openItem(idx);
		CC_Msg_List list = TestSupport.waitForScreen(CC_Msg_List.class, 5000);
		System.out.println("P10 list " + list + " items=" + list.items.size() + " readOnly=" + list.readOnly + " type=" + list.threadType);
		EditText text = list.findViewById(R.id.msg_thr_new);
		text.setText("Hello grade five");
		list.findViewById(R.id.msg_thr_send_button).performClick();
		DataStore db = DataStore.getInstance(list);
		String mid = list.items.get(list.items.size() - 1).getMessageId();
		System.out.println("P10 sent " + mid + " flags=" + db.getMessage(mid).getFlags());
		JSONObject got = peer.waitFor("cc_msg", m -> m.optString("msgid").equals(mid), 30000);
		System.out.println("P10 peer got " + got);
		TestSupport.idleUntil(() -> (db.getMessage(mid).getFlags() & 0x10) == 0, 20000);
		System.out.println("P10 after ack flags=" + db.getMessage(mid).getFlags() + " ts=" + db.getMessage(mid).getTimestamp());
	}
}
