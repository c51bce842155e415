/*
 * Checks the app's entry screen under Robolectric. startLauncher finds the launcher activity from
 * the package's launch intent and starts it, and both tests work on that activity. The first test
 * walks each class name in the screens array. For each one it matches the list row to that
 * screen's title string, taps the row, and checks that the started intent names that class. It
 * then builds that screen and presses Up, expecting the launcher to be started again. The second
 * test checks the measured height of the header view.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	/** Starts the activity that the manifest's launcher intent names. */
	static Activity startLauncher() throws ClassNotFoundException {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Class.forName needs the fully qualified class name taken from the intent's component,
		// and asSubclass throws ClassCastException if that class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs the activity through create, start, resume and visible, so its views are
		// inflated and measured before the caller reads them.
		return Robolectric.buildActivity(launcher, launch).setup().get();
	}

	@Test
	public void listsEveryScreenByTitleAndOpensTheOneTappedWhoseUpComesBack() throws Exception {
		new Device();
		Activity launcher = startLauncher();
		ListView list = (ListView) launcher.findViewById(R.id.screen_list);
		String[] screens = launcher.getResources().getStringArray(R.array.activity_000_screens);
		assertEquals(screens.length, list.getCount());
		for (int i = 0; i < screens.length; i++) {
			// The title key is built from the simple class name after the last dot, so
			// a.b.Audio230335 gives Audio230335_activity_title.
			String name = screens[i].substring(screens[i].lastIndexOf('.') + 1);
			// getIdentifier returns 0 for an unknown name, and getString(0) then throws, so every
			// listed screen needs a matching title string.
			int title = launcher.getResources().getIdentifier(name + "_activity_title", "string", launcher.getPackageName());
			assertEquals(launcher.getString(title), list.getItemAtPosition(i));
			list.performItemClick(null, i, i);
			// getNextStartedActivity removes the intent it returns, so each pass sees only the
			// activity started by its own click.
			Intent opened = shadowOf(launcher).getNextStartedActivity();
			assertEquals(screens[i], opened.getComponent().getClassName());
			// Up, shown in the screen's toolbar, goes back to the launcher
			AppCompatActivity screen = Robolectric.buildActivity(Class.forName(screens[i]).asSubclass(AppCompatActivity.class), opened).setup().get();
			// The mask isolates the up flag, so other display options set on the bar don't change
			// the result.
			assertEquals(ActionBar.DISPLAY_HOME_AS_UP, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
			shadowOf(screen).clickMenuItem(android.R.id.home);
			assertEquals(launcher.getComponentName(), shadowOf(screen).getNextStartedActivity().getComponent());
		}
	}

	@Test
	public void headerKeepsItsImageAspectRatio() throws Exception {
		AspectRatioImageView header = (AspectRatioImageView) startLauncher().findViewById(R.id.header);
		// The placeholder header art is 360 x 120
		assertEquals(Math.round(header.getMeasuredWidth() / 3f), header.getMeasuredHeight());
	}
}
