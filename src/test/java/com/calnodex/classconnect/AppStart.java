/*
 * Drives one launch of the app under Robolectric while the stub server runs, then renders whatever
 * screen the app ends on. It asks the package manager for the launcher activity and builds it.
 * Then, for fifty steps, it advances the main looper by 100 ms and switches to any activity the
 * current screen started. The final decor view, with any showing dialog centred on top, is drawn
 * into a bitmap and written as a PNG.
 */
package com.calnodex.classconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command (README), not a test: the default test run excludes it. Starts the school
 * server stand-in, launches the manifest's launcher activity as a phone would, runs the main
 * looper, writes target/screen.png of the screen reached and prints that activity's name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		// Started before any activity so the app's first connection finds it; the finally block
		// stops it even when launching or drawing throws.
		StubServer server = StubServer.start();
		try {
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
			// Takes the first match; an empty list makes get(0) throw IndexOutOfBoundsException.
			String name = found.get(0).activityInfo.name;
			launch.setClassName(RuntimeEnvironment.getApplication(), name);
			@SuppressWarnings("unchecked")
			Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(name);
			Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
			// follow the screens the app opens by itself for a few seconds
			for (int i = 0; i < 50; i++) {
				// Fifty rounds of 100 ms give five seconds of simulated time. Only intents started
				// by the screen held at that moment are followed, and getNextStartedActivity
				// consumes each one.
				shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
				Intent next = shadowOf(screen).getNextStartedActivity();
				if (next != null && next.getComponent() != null) {
					@SuppressWarnings("unchecked")
					Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
					screen = Robolectric.buildActivity(cls, next).setup().get();
				}
			}
			View root = screen.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			root.draw(canvas);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) {
				View d = dialog.getWindow().getDecorView();
				canvas.save();
				// The offsets centre the dialog: with a 720-pixel-wide root and a 600-pixel
				// dialog, x shifts by (720 - 600) / 2 = 60.
				canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
				d.draw(canvas);
				canvas.restore();
			}
			// Resolved against the working directory; FileOutputStream throws
			// FileNotFoundException if the target directory does not exist.
			File png = new File("target/screen.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Reached: " + screen.getClass().getSimpleName() + " (picture: " + png.getPath() + ")");
		} finally {
			server.stop();
		}
	}
}
