/*
 * Tests the database backup cycle: the daily alarm writing a backup file, restoring that file
 * after a simulated reinstall, the screen shown when no backup exists, and a damaged backup being
 * refused. setUp clears every backup file before each test, and backup looks a file up by phone
 * number across three slots. reinstall imitates a fresh install while leaving external storage and
 * the alarm receiver in place, so a later alarm can still start the app.
 */
package com.calnodex.classconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Backups (daily alarm, CC_BkpRes) and restoring one (CC_DB_Restore) and restarting. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	StubServer server;
	Application app;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		app = TestSupport.app();
		// The mounted state is set first so the external backup directory can be listed and
		// cleared.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// backups live on external storage, which outlasts the app's data (and, here, a test)
		File[] old = new File(DatabaseBackup.getBackupPath(0, "0")).getParentFile().listFiles();
		for (int i = 0; old != null && i < old.length; i++) {
			old[i].delete();
		}
		server = StubServer.start();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	/** The backup of a phone number (the one slot written today), or null. */
	static File backup(String phone) throws Exception {
		// Slots 0 to 2 are tried in order, and the first file that exists is returned.
		for (int slot = 0; slot < 3; slot++) {
			File f = new File(DatabaseBackup.getBackupPath(slot, phone));
			if (f.exists()) {
				return f;
			}
		}
		return null;
	}

	ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void dailyAlarmBacksTheDatabaseUp() throws Exception {
		TestSupport.registerPhone("5550101");
		// the app started again, registered: CC_Main sets the daily alarm
		TestSupport.reset();
		Robolectric.buildActivity(CC_Main.class, new Intent(Intent.ACTION_MAIN)).setup();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// 86400000 ms, which is one day, repeating.
		assertEquals(24 * 60 * 60 * 1000L, alarm.getIntervalMs());
		// No backup exists before the alarm fires, so the file found next is the one the alarm
		// wrote.
		assertNull(backup("5550101"));
		alarm.operation.send();
		// 200 ms of idling gives the broadcast time to write the file before the check.
		TestSupport.idleFor(200);
		assertTrue(backup("5550101").length() > 0);
		// the backup screen finds it under the same name
		CC_BkpRes screen = Robolectric.buildActivity(CC_BkpRes.class).setup().get();
		assertTrue(((TextView) screen.findViewById(R.id.bkp_status)).getText().toString().startsWith("Last backup: "));
	}

	/**
	 * The app installed afresh: the old process ends (its service loses the network and closes its
	 * connections; its receivers go) and the app's data is wiped. External storage stays.
	 */
	void reinstall() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Every network is marked disconnected before the broadcast, so the service sees the
		// network gone.
		for (NetworkInfo ni : cm.getAllNetworkInfo()) {
			shadowOf(ni).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		}
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TestSupport.idleFor(200);
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			// The alarm receiver stays registered so that an alarm fired later, as in the restore
			// test, can still reach it.
			if (!(w.broadcastReceiver instanceof CC_AlarmReceiver)) {
				app.unregisterReceiver(w.broadcastReceiver);
			}
		}
		// Closing the database first releases the open handle before the file is deleted.
		DataStore.getInstance(app).close();
		app.deleteDatabase("userData.Db");
		TestSupport.reset();
	}

	CC_BkpRes backUpNow() {
		CC_BkpRes screen = Robolectric.buildActivity(CC_BkpRes.class,
				new Intent().putExtra("sid", "SCH1").putExtra("type", "management")).setup().get();
		screen.findViewById(R.id.bkp_backup_btn).performClick();
		assertEquals("Backup done", ShadowToast.getTextOfLatestToast());
		return screen;
	}

	@Test
	public void newRegistrationRestoresTheBackupAndRestarts() throws Exception {
		TestSupport.registerPhone("5550101");
		PeerPhone peer = PeerPhone.connect(server.url, "5550102");
		peer.send(new JSONObject().put("msgid", "bkptopic01").put("gid", "SCH1G5").put("sid", "SCH1")
				.put("from_name", "Carla Mendes").put("to_name", "Grade 5"), "Sports kit on Monday");
		assertTrue(TestSupport.idleUntil(() -> DataStore.getInstance(app).getMessage("bkptopic01") != null, 20000));
		peer.close();
		backUpNow();

		reinstall();
		TestSupport.enterPhone("5550101");
		// Allows up to 60 s for the restore screen; the message is absent at this point, which
		// shows the wipe worked.
		CC_DB_Restore restore = TestSupport.waitForScreen(CC_DB_Restore.class, 60000);
		assertNull(DataStore.getInstance(app).getMessage("bkptopic01"));
		restore.findViewById(R.id.bkup1).performClick();
		restore.findViewById(R.id.dbrest_done_btn).performClick();
		assertTrue(restore.isFinishing());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		// This is a plain RTC alarm, not RTC_WAKEUP as for the daily backup, and it schedules the
		// restart.
		assertEquals(AlarmManager.RTC, alarm.type);

		// the app has ended; the alarm starts it again
		TestSupport.reset();
		// Firing the alarm after reset starts the app anew. The restored message and U101 coming
		// back online on the server show the backup was restored.
		alarm.operation.send();
		assertTrue(TestSupport.nextScreen() instanceof CC_Main);
		assertNotNull(DataStore.getInstance(app).getMessage("bkptopic01"));
		assertNotNull(TestSupport.waitForScreen(CC_School.class, 10000));
		assertTrue(TestSupport.idleUntil(() -> online("U101"), 20000));
	}

	boolean online(String uid) {
		try {
			// Exceptions are rethrown unchecked so the check can sit inside an idleUntil lambda.
			return server.user(uid).getInt("online") > 0;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void noBackupToRestore() throws Exception {
		// A number for which no backup was written.
		TestSupport.enterPhone("5559999");
		CC_Parent parent = TestSupport.waitForScreen(CC_Parent.class, 30000);
		shadowOf(parent).clickMenuItem(R.id.action_dbrest);
		CC_DB_Restore restore = (CC_DB_Restore) TestSupport.nextScreen();
		assertEquals(app.getString(R.string.ccl_dbrestore_nobkup), ((TextView) restore.findViewById(R.id.dbrest_str)).getText().toString());
		assertEquals(View.INVISIBLE, restore.findViewById(R.id.bkup1).getVisibility());
		restore.findViewById(R.id.dbrest_done_btn).performClick();
		assertTrue(restore.isFinishing());
	}

	@Test
	public void backupFailingTheIntegrityCheckIsNotRestored() throws Exception {
		TestSupport.registerPhone("5550101");
		CC_BkpRes screen = backUpNow();
		File backup = backup("5550101");
		// a damaged page: the file still opens, the integrity check fails
		try (RandomAccessFile f = new RandomAccessFile(backup, "rw")) {
			// Offset 2 * 4096 + 8 = 8200 lies inside the third 4096-byte block, and 64 zero bytes
			// overwrite part of it.
			f.seek(2 * 4096 + 8);
			f.write(new byte[64]);
		}
		screen.findViewById(R.id.bkp_restore_btn).performClick();
		CC_DB_Restore restore = (CC_DB_Restore) TestSupport.nextScreen();
		restore.findViewById(R.id.bkup1).performClick();
		restore.findViewById(R.id.dbrest_done_btn).performClick();
		assertEquals("Database Restore Failed", ShadowToast.getTextOfLatestToast());
		// On failure the screen stays open, no restart alarm is set and the current user is still
		// U101.
		assertFalse(restore.isFinishing());
		assertNull(alarms().getNextScheduledAlarm());
		assertEquals("U101", DataStore.getInstance(app).getUser().userId);
	}
}
