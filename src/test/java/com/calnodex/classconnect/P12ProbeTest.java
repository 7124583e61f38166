package com.calnodex.classconnect;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import android.os.Environment;
@RunWith(RobolectricTestRunner.class)
public class P12ProbeTest {
	@Test public void probe() throws Exception {
		TestSupport.reset();
		android.content.Context c = RuntimeEnvironment.getApplication();
		DataStore.getInstance(c).getWritableDatabase();
		System.out.println("PROBE db=" + c.getDatabasePath("userData.Db") + " exists=" + c.getDatabasePath("userData.Db").exists());
		System.out.println("PROBE datadir=" + Environment.getDataDirectory() + " ext=" + Environment.getExternalStorageDirectory() + " state=" + Environment.getExternalStorageState());
		System.out.println("PROBE files=" + c.getFilesDir());
		java.io.File f = new java.io.File(Environment.getDataDirectory() + "/data/com.calnodex.classconnect/databases/userData.Db");
		System.out.println("PROBE hard=" + f + " exists=" + f.exists());
	}
}
