package com.calnodex.classconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Target of the daily alarm set by DatabaseBackup.scheduleBackup (action
 * "android.intent.action.CC_BACKUP"). Backs the database up under the key the restore side
 * reads: the phone number of the user record (CC_DB_Restore: getUser().getMobileNumber(),
 * CC_SMS: getUserPhone()). CC_BkpRes uses the same methods for its "Back up now".
 */
public class CC_AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("android.intent.action.CC_BACKUP".equals(intent.getAction())) {
			boolean done = backupNow(context);
			LogConfig.info(LogConfig.Module.MOD_DB, "CC_AlarmReceiver", "Scheduled backup " + (done ? "done" : "failed"));
		}
	}

	/**
	 * The phone number backups are named by, or null while the user has none.
	 */
	static String backupKey(Context context) {
		UserRecord user = DataStore.getInstance(context).getUser();
		String mobile = null;
		if (user != null) {
			mobile = user.getMobileNumber();
		}
		if (mobile == null || mobile.equals("") || mobile.equals("0")) {
			return null;
		}
		return mobile;
	}

	/**
	 * Copies the database into today's backup slot. The write-ahead log is checkpointed first,
	 * because DatabaseBackup copies only the main database file.
	 */
	static boolean backupNow(Context context) {
		String key = backupKey(context);
		if (key == null) {
			LogConfig.warn(LogConfig.Module.MOD_DB, "CC_AlarmReceiver", "No phone number to back up for");
			return false;
		}
		try {
			SQLiteDatabase db = DataStore.getInstance(context).getWritableDatabase();
			Cursor cursor = db.rawQuery("PRAGMA wal_checkpoint(FULL)", null);
			cursor.moveToFirst();
			cursor.close();
		} catch (Exception e) {
			LogConfig.warn(LogConfig.Module.MOD_DB, "CC_AlarmReceiver", "Checkpoint failed: " + e.toString());
		}
		return DatabaseBackup.backupDatabase(key);
	}
}
