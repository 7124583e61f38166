/*
 * Checks that the About menu item opens CC_About from fifteen screens and that Exit closes the
 * app. Screens are built directly from one intent holding the extras they may read. opened drains
 * started intents until it finds one for a given class. exits installs a SecurityManager that
 * turns System.exit into a SecurityException and reports whether one was thrown. The exit tests
 * build a stack of ActivityControllers from the app's own intents, tap Exit on the top one, then
 * restart each lower screen and expect it to finish, with CC_Main exiting.
 */
package com.calnodex.classconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** About from the menus; Exit from a screen's menu unwinds to CC_Main, which ends the app. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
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
	public void aboutOpensFromTheMenus() throws Exception {
		TestSupport.registerPhone("5550101");
		// One intent carries the extras the listed screens may read, so each can be built without
		// its usual caller.
		Intent extras = new Intent().putExtra("sid", "SCH1").putExtra("type", "management").putExtra("nums", "more")
				.putExtra("gid", "SCH1G5").putExtra("mode", "create");
		for (Class<? extends Activity> cls : List.of(CC_Main.class, CC_PhoneNum.class, CC_School.class, CC_MainScreen.class,
				CC_Mgmt.class, CC_Group.class, CC_Group_Create.class, CC_Group_Join.class, CC_Adm.class, CC_ParentMenu.class,
				CC_Parent.class, CC_BkpRes.class, CC_DB_Restore.class, CC_Cal_List.class, CC_Cal_CMV.class)) {
			Activity screen = Robolectric.buildActivity(cls, new Intent(extras)).setup().get();
			TestSupport.idleFor(100);
			// Drains the activities a screen starts by itself during setup, so the next started
			// intent is the one About opens.
			while (shadowOf(TestSupport.app()).getNextStartedActivity() != null) {
				// screens a screen opens by itself
			}
			// clickMenuItem returns false when the menu lacks action_about; the class name labels
			// the failure.
			assertTrue(cls.getSimpleName(), shadowOf(screen).clickMenuItem(R.id.action_about));
			assertEquals(cls.getSimpleName(), CC_About.class.getName(),
					shadowOf(TestSupport.app()).getNextStartedActivity().getComponent().getClassName());
		}
		CC_About about = Robolectric.buildActivity(CC_About.class).setup().get();
		assertTrue(((TextView) about.findViewById(R.id.about_ver)).getText().toString().equals("Version 1.0"));
	}

	/** Runs the step with System.exit refused; true when the app asked to exit. */
	static boolean exits(Runnable step) {
		SecurityManager before = System.getSecurityManager();
		// Every permission check passes, so installing the manager changes nothing but exit.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// The "exit " prefix lets the catch below tell this refusal apart from other
				// SecurityExceptions.
				throw new SecurityException("exit " + status);
			}
		});
		try {
			step.run();
		} catch (Throwable t) {
			// Walks the cause chain, so a refusal wrapped in other exceptions is still found.
			for (Throwable c = t; c != null; c = c.getCause()) {
				if (c instanceof SecurityException && String.valueOf(c.getMessage()).startsWith("exit ")) {
					return true;
				}
			}
			// Any other failure is rethrown unchanged.
			throw t;
		} finally {
			// Restored in finally, so code running after this step does not keep the refusing
			// manager.
			System.setSecurityManager(before);
		}
		return false;
	}

	/** The intent by which the app opened a screen of that class (passing over others). */
	static Intent opened(Class<?> cls) {
		// A one-element array, because the lambda cannot assign a local variable.
		Intent[] found = new Intent[1];
		TestSupport.idleUntil(() -> {
			// Each poll consumes started intents, skipping those of other classes; later calls no
			// longer see them.
			while ((found[0] = shadowOf(TestSupport.app()).getNextStartedActivity()) != null) {
				if (found[0].getComponent() != null && found[0].getComponent().getClassName().equals(cls.getName())) {
					return true;
				}
			}
			return false;
		}, 5000);
		// Null after the 5 s poll means the app never started that class.
		assertNotNull(cls.getSimpleName(), found[0]);
		return found[0];
	}

	@Test
	public void exitUnwindsToMainWhichEndsTheApp() throws Exception {
		TestSupport.registerPhone("5550101");
		// the app launched again, and on: backup tile, Restore, About
		TestSupport.reset();
		List<ActivityController<? extends Activity>> stack = new ArrayList<>();
		stack.add(Robolectric.buildActivity(CC_Main.class, new Intent(Intent.ACTION_MAIN)).setup());
		for (Class<? extends Activity> next : List.of(CC_School.class, CC_MainScreen.class, CC_BkpRes.class,
				CC_DB_Restore.class, CC_About.class)) {
			// Each screen opens the next by its own action: tile msrl3 on the main screen, the
			// restore button, then the About menu; CC_Main and CC_School open theirs by
			// themselves.
			Activity below = stack.get(stack.size() - 1).get();
			if (below instanceof CC_MainScreen) {
				below.findViewById(R.id.msrl3).performClick();
			} else if (below instanceof CC_BkpRes) {
				below.findViewById(R.id.bkp_restore_btn).performClick();
			} else if (below instanceof CC_DB_Restore) {
				shadowOf(below).clickMenuItem(R.id.action_about);
			}
			// The lower activity is paused and stopped, as when it goes to the background, before
			// the next one is created from the intent it started.
			stack.get(stack.size() - 1).pause().stop();
			stack.add(Robolectric.buildActivity(next, opened(next)).setup());
		}
		Activity top = stack.get(stack.size() - 1).get();
		shadowOf(top).clickMenuItem(R.id.action_exit);
		assertTrue(top.isFinishing());
		// Indexes size-2 down to 1 are restarted as if the screen above had closed; each must
		// finish on its own, with no input.
		for (int i = stack.size() - 2; i > 0; i--) {
			stack.get(i).restart().resume();
			assertTrue(stack.get(i).get().getClass().getSimpleName(), stack.get(i).get().isFinishing());
		}
		// Resuming CC_Main at index 0 must reach System.exit.
		assertTrue(exits(() -> stack.get(0).restart().resume()));
		assertTrue(stack.get(0).get().isFinishing());
	}

	@Test
	public void exitThroughANewMainEndsTheApp() throws Exception {
		CC_Main first = Robolectric.buildActivity(CC_Main.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// what CC_Picture's exit does from its screen: CC_Main again, on top, with EXIT
		AppSession.getInstance().exitToMain(first);
		Intent main = opened(CC_Main.class);
		assertTrue(main.getBooleanExtra("EXIT", false));
		// A CC_Main built from that intent must exit during setup.
		assertTrue(exits(() -> Robolectric.buildActivity(CC_Main.class, main).setup()));
	}
}
