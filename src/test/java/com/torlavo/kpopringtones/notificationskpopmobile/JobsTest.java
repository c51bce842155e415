/*
 * Runs each user-level job end to end over every screen that Device.screens() returns. Device
 * opens a screen through the launcher, and the test clicks views, menu items and context-menu
 * groups, then settles so queued main-thread work and started services run before it asserts.
 * State carries over from one screen to the next through files in the app's files dir, the
 * AudioService and AudioCacheService instances that Device keeps, saved modes and ringtone
 * settings, so several tests reset what they changed. A loopback HttpServer serves the tone asset
 * for any .wav path and a status page for /7.html. The http proxy properties send the app's HTTP
 * requests to this server.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * One test a job, each run over every screen the launcher lists (or those in -Dscreens=...), through
 * the app as it joins itself: the launcher opens the screen, and the test acts as a user would.
 * Remote tracks and the stream's status page come from a loopback server, which the screens' example
 * hosts reach through the proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	/**
	 * Created anew for each test, so its services and bind-only intents are fresh per test method.
	 */
	private Device device;
	private HttpServer server;
	/**
	 * Body of /7.html; null makes that path answer 404. trackInfoShowsWaitThenTheTracksInfo sets
	 * it to null and then restores this same text.
	 */
	private String statusPage = "5,1,9,100,4,128,Loopback song";

	@Before
	public void setUp() throws Exception {
		device = new Device();
		// Read once; every request whose path ends in .wav gets these bytes, whatever the file
		// name or host.
		byte[] tone = readAsset("tone_mid.wav");
		// Port 0 lets the system pick a free port, and backlog 0 leaves the queue length to the
		// system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestURI().getPath().endsWith(".wav") ? tone : null;
			// Paths are checked in order: a .wav path gets the tone, /7.html gets the page while
			// statusPage is set, and any other path keeps a null body.
			if (exchange.getRequestURI().getPath().equals("/7.html") && statusPage != null)
				body = ("<html><body>" + statusPage + "</body></html>").getBytes(StandardCharsets.US_ASCII);
			// A length of -1 sends no body, which is what a 404 needs; otherwise the declared
			// length must equal the bytes written below.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			// Also ends the 404 exchanges, where no body stream was opened.
			exchange.close();
		});
		server.start();
		// With this proxy every plain-http URL goes to the loopback server whatever its host, and
		// the server answers by path alone.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// An empty list makes no host bypass the proxy, so loopback and local names go through it
		// too.
		System.setProperty("http.nonProxyHosts", "");
	}

	@After
	public void tearDown() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void playlistShowsTheArraysAndExpandableOnesLoadExpandAndSave() throws Exception {
		for (String screen : Device.screens()) {
			ActivityController<? extends Activity> controller = device.open(screen);
			Activity activity = controller.get();
			String[] titles = array(activity, screen, "track_titles");
			String[] descriptions = array(activity, screen, "track_descriptions");
			RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
			// The adapter shows exactly one row per entry of the screen's title array.
			assertEquals(screen, titles.length, recycler.getAdapter().getItemCount());
			for (int i = 0; i < titles.length; i++) {
				assertEquals(screen, titles[i], text(row(activity, i), R.id.title));
				assertEquals(screen, descriptions[i], text(row(activity, i), R.id.description));
			}
			// Named after the text after the last dot of the screen's class name, as name()
			// computes it.
			File saved = new File(activity.getFilesDir(), name(screen) + "_playlist.json");
			// Screens whose arrays can't be expanded never write the file, so the rest of the
			// checks only applies to expandable ones.
			if (!expandable(activity, screen)) {
				assertFalse(screen, saved.exists());
				close(controller);
				continue;
			}
			// The first start found no file, expanded the arrays and saved them.
			assertTrue(screen, saved.exists());
			close(controller);
			// A later start loads the file instead of expanding again.
			String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
			// Replacing the first title makes a load from the file distinguishable from a fresh
			// expansion; every occurrence of that title in the JSON is replaced.
			Files.write(saved.toPath(), json.replace(titles[0], "Title from the file").getBytes(StandardCharsets.UTF_8));
			controller = device.open(screen);
			activity = controller.get();
			assertEquals(screen, "Title from the file", text(row(activity, 0), R.id.title));
			// Refresh expands the arrays again, and stopping the screen saves what it shows.
			shadowOf(activity).clickMenuItem(R.id.refresh);
			device.settle();
			// Refresh ignores the edited file and shows the title from the arrays again.
			assertEquals(screen, titles[0], text(row(activity, 0), R.id.title));
			// Deleted before closing, so a file present afterwards can only come from the save
			// done while the screen stops.
			saved.delete();
			close(controller);
			assertTrue(screen, new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains(titles[0]));
		}
	}

	@Test
	public void rowsControlsAndSeekBarDrivePlayback() throws Exception {
		for (String screen : Device.screens()) {
			ActivityController<? extends Activity> controller = device.open(screen);
			Activity activity = controller.get();
			AudioService service = device.service(AudioService.class);
			String[] titles = array(activity, screen, "track_titles");
			// row() lays out the list first, so that row 1 has a view to click.
			row(activity, 1).performClick();
			device.settle();
			assertEquals(screen, AudioService.PlaybackState.Playing, service.getPlaybackState());
			assertEquals(screen, titles[1], text(activity.getWindow().getDecorView(), R.id.track_title));
			// The 2000 ms duration from Device's media provider shows as 0:02.
			assertEquals(screen, "0:02", text(activity.getWindow().getDecorView(), R.id.time_total));
			// Advancing the clock 1000 ms moves playback and the label to 0:01.
			ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
			assertEquals(screen, "0:01", text(activity.getWindow().getDecorView(), R.id.time_current));

			click(activity, R.id.pause);
			assertEquals(screen, AudioService.PlaybackState.Paused, service.getPlaybackState());
			// The time label blinks while paused.
			View time = activity.findViewById(R.id.time_current);
			int before = time.getVisibility();
			ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
			// 500 ms is enough for the blink to flip the label once.
			assertTrue(screen, before != time.getVisibility());

			click(activity, R.id.play);
			assertEquals(screen, AudioService.PlaybackState.Playing, service.getPlaybackState());
			assertEquals(screen, View.VISIBLE, time.getVisibility());
			SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
			// The listener is called directly with fromUser true, as a drag would call it, which
			// makes the screen seek the service.
			shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
			device.settle();
			// A 100 ms margin allows for position updates between the seek and the read.
			assertTrue(screen, Math.abs(service.getPosition() - 1500) < 100);

			// Next and prev move by playlist index, so from row 1 they reach titles[2] and back.
			click(activity, R.id.next);
			assertEquals(screen, titles[2], service.getCurrentItem().title);
			click(activity, R.id.prev);
			assertEquals(screen, titles[1], service.getCurrentItem().title);
			// A fresh visit while the list plays leaves the track playing.
			close(controller);
			activity = (controller = device.open(screen)).get();
			assertEquals(screen, titles[1], service.getCurrentItem().title);
			assertEquals(screen, AudioService.PlaybackState.Playing, service.getPlaybackState());
			// Stopping here leaves the shared service stopped before the next screen opens.
			shadowOf(activity).clickMenuItem(R.id.stop);
			device.settle();
			assertEquals(screen, AudioService.PlaybackState.Stopped, service.getPlaybackState());
			close(controller);
		}
	}

	@Test
	public void shuffleAndRepeatButtonsAndMenusAreSaved() throws Exception {
		for (String screen : Device.screens()) {
			ActivityController<? extends Activity> controller = device.open(screen);
			Activity activity = controller.get();
			AudioService service = device.service(AudioService.class);
			click(activity, R.id.indicator_shuffle);
			assertEquals(screen, activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
			// From the starting mode, one press of the repeat indicator sets ONE_TRACK; the menu
			// then chooses ALL_TRACKS outright.
			click(activity, R.id.indicator_repeat);
			assertEquals(screen, activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
			assertEquals(screen, Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
			shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
			assertEquals(screen, Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
			close(controller);

			// A new visit shows the saved modes in its options menu.
			controller = device.open(screen);
			activity = controller.get();
			// The menu is rebuilt so that its checked items are read from the saved modes of the
			// new visit.
			activity.invalidateOptionsMenu();
			ShadowLooper.idleMainLooper();
			assertTrue(screen, shadowOf(activity).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
			assertTrue(screen, shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
			// Shuffle and repeat are turned off again before closing, because they are saved and
			// the next screen would start from them.
			click(activity, R.id.indicator_shuffle);
			assertEquals(screen, activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
			shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
			close(controller);
		}
	}

	@Test
	public void contextMenuSetsRingtoneNotificationAndAlarmAfterThePermissionSteps() throws Exception {
		// Context-menu groups 1, 2 and 3 choose ringtone, notification and alarm, in the order of
		// this array.
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for (String screen : Device.screens()) {
			for (int group = 1; group <= 3; group++) {
				ActivityController<? extends Activity> controller = device.open(screen);
				Activity activity = controller.get();
				// With write settings refused, picking a group starts with an explanation dialog
				// instead of setting the sound.
				denyWriteSettings();
				select(activity, 0, group);
				// First the write-settings step: a dialog, then the system's settings screen.
				dialogButton(DialogInterface.BUTTON_POSITIVE);
				// The screen opens the system settings for a result; allowing the op before
				// receiveResult answers as if the user had granted it there.
				Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
				assertEquals(screen, Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
				shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
						activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
				shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
				// Then the storage permission.
				String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
				assertEquals(screen, Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
				shadowOf(activity.getApplication()).grantPermissions(asked);
				// The group number is passed as the request code of the permission result.
				activity.onRequestPermissionsResult(group, asked, new int[] { PackageManager.PERMISSION_GRANTED });
				device.settle();
				assertNotNull(screen + " " + group, RingtoneManager.getActualDefaultRingtoneUri(activity, types[group - 1]));
				close(controller);
				// The default and the storage permission are reset, so the next group and screen
				// go through both steps again.
				RingtoneManager.setActualDefaultRingtoneUri(activity, types[group - 1], null);
				shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
		}
	}

	@Test
	public void ringtoneRefusalsEndInTheirToast() throws Exception {
		for (String screen : Device.screens()) {
			ActivityController<? extends Activity> controller = device.open(screen);
			Activity activity = controller.get();
			allowWriteSettings(activity);
			// Both permission steps are granted up front, so only storage state and track type can
			// refuse.
			shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// With storage unmounted, group 2 (notification) ends in the no-external-storage
			// toast.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
			select(activity, 0, 2);
			assertEquals(screen, activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)),
					ShadowToast.getTextOfLatestToast());
			// Mounted again here, so the later checks and screens see external storage.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			// Only screens whose list holds a stream track check the live-stream refusal, with
			// group 3 (alarm).
			int live = indexOfType(activity, screen, "stream");
			if (live >= 0) {
				select(activity, live, 3);
				assertEquals(screen, activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
						ShadowToast.getTextOfLatestToast());
			}
			assertNull(screen, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALL));
			close(controller);
		}
	}

	@Test
	public void shareSendsTheScreensTextForTheTrack() throws Exception {
		for (String screen : Device.screens()) {
			ActivityController<? extends Activity> controller = device.open(screen);
			Activity activity = controller.get();
			String[] titles = array(activity, screen, "track_titles");
			// A playing track is needed first; share builds its text from the track now playing.
			row(activity, 1).performClick();
			device.settle();
			shadowOf(activity).clickMenuItem(R.id.share);
			Intent send = shadowOf(activity).getNextStartedActivity();
			assertEquals(screen, Intent.ACTION_SEND, send.getAction());
			// The text is listening_to formatted with the title of row 1.
			assertEquals(screen, activity.getString(R.string.listening_to, titles[1]), send.getStringExtra(Intent.EXTRA_TEXT));
			close(controller);
		}
	}

	@Test
	public void trackInfoShowsWaitThenTheTracksInfo() throws Exception {
		for (String screen : Device.screens()) {
			ActivityController<? extends Activity> controller = device.open(screen);
			Activity activity = controller.get();
			String[] titles = array(activity, screen, "track_titles");
			String[] descriptions = array(activity, screen, "track_descriptions");
			// Group 6 asks for the track info of row 0, which shows a wait dialog first.
			select(activity, 0, 6);
			// The wait ends in the info dialog, or in the screen's own message for a file without tags.
			Dialog info = ShadowDialog.getLatestDialog();
			if (info instanceof android.app.ProgressDialog) {
				// (Robolectric's removeDialog forgets the dialog without dismissing it.)
				assertNull(screen, shadowOf(activity).getDialogById(3));
				// When the wait dialog is still the latest one, the wait has ended without an info
				// dialog; its id 3 is gone and a toast was shown instead.
				assertNotNull(screen, ShadowToast.getTextOfLatestToast());
			} else {
				assertTrue(screen, info.isShowing());
				assertEquals(screen, titles[0], text(info.getWindow().getDecorView(), R.id.title_text));
				assertEquals(screen, descriptions[0], text(info.getWindow().getDecorView(), R.id.description_text));
				info.dismiss();
			}
			// Only screens whose list holds a stream track check the status page.
			int live = indexOfType(activity, screen, "stream");
			if (live >= 0) {
				// A live stream's SHOUTcast status page, then a stream whose page fails, each on a
				// new visit (Robolectric prepares a managed dialog only when it creates it).
				close(controller);
				activity = (controller = device.open(screen)).get();
				select(activity, live, 6);
				String shown = text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.shoutcast_text);
				// The served page holds 128, which the dialog must show formatted with
				// metadata_bitrate.
				assertTrue(screen, shown.contains(activity.getString(R.string.metadata_bitrate, 128)));
				ShadowDialog.getLatestDialog().dismiss();
				statusPage = null;
				close(controller);
				activity = (controller = device.open(screen)).get();
				select(activity, live, 6);
				// With the page answering 404, the status text view is hidden rather than left
				// empty.
				assertEquals(screen, View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
				ShadowDialog.getLatestDialog().dismiss();
				// Restored so the next screen's stream gets the page again.
				statusPage = "5,1,9,100,4,128,Loopback song";
			}
			close(controller);
		}
	}

	@Test
	public void trackInfoWaitSurvivesRecreationWhileTheListLoads() throws Exception {
		for (String screen : Device.screens()) {
			ActivityController<? extends Activity> controller = device.open(screen);
			Activity activity = controller.get();
			// Only expandable screens load their list again on recreation, so only they are
			// exercised here.
			if (expandable(activity, screen)) {
				// The lookup is still running when the screen is recreated; the system restores its
				// wait dialog 3 before the list is loaded again.
				ShadowPausedAsyncTask.overrideExecutor(task -> { });
				select(activity, 0, 6);
				Bundle state = new Bundle();
				controller.saveInstanceState(state);
				Bundle dialogs = new Bundle();
				// Builds by hand the keys Activity reads when restoring managed dialogs, naming
				// dialog 3 as shown.
				dialogs.putIntArray("android:savedDialogIds", new int[] { 3 });
				dialogs.putBundle("android:dialog_3", new Bundle());
				state.putBundle("android:savedDialogs", dialogs);
				close(controller);
				// Restored before setup, so the recreated screen's tasks run inline and the list
				// loads during settle().
				ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
				controller = Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup(state);
				device.settle();
				Dialog info = ShadowDialog.getLatestDialog();
				// If the wait dialog is still the latest, the track had no info to show, and
				// nothing more is checked.
				if (!(info instanceof android.app.ProgressDialog))
					assertEquals(screen, array(activity, screen, "track_titles")[0], text(info.getWindow().getDecorView(), R.id.title_text));
			}
			close(controller);
		}
	}

	@Test
	public void cacheDownloadsPlaysAndDeletesARemoteTrack() throws Exception {
		for (String screen : Device.screens()) {
			ActivityController<? extends Activity> controller = device.open(screen);
			Activity activity = controller.get();
			int remote = indexOfType(activity, screen, "url");
			// Screens without a url track have nothing to cache and are skipped.
			if (remote < 0) {
				close(controller);
				continue;
			}
			String uri = array(activity, screen, "track_files")[remote];
			AudioCacheService cache = device.service(AudioCacheService.class);
			// Group 12 starts the download; cache.getFilePath gives the path the file is written
			// to.
			select(activity, remote, 12);
			File file = new File(cache.getFilePath(uri));
			// The download runs on a thread of the app, so the condition is polled between settles
			// until the timeout.
			device.await("download of " + uri, () -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADED);
			// The cached file holds exactly the tone bytes that the server sent.
			assertEquals(screen, readAsset("tone_mid.wav").length, file.length());
			// Group 14 plays the cached track through AudioService, which then holds the same uri.
			select(activity, remote, 14);
			assertEquals(screen, uri, device.service(AudioService.class).getCurrentItem().uri);
			// Group 19 deletes the cached file; deletion is awaited the same way.
			select(activity, remote, 19);
			device.await("delete of " + uri, () -> !file.exists());
			close(controller);
			// The cache map is saved when the service ends, and loaded when a screen binds again.
			device.restart(AudioCacheService.class, (String) null);
			assertTrue(screen, new File(activity.getFilesDir(), name(screen) + "_cache.dat").exists());
			// Opening a screen binds the new instance, which must have loaded the map saved above.
			close(device.open(screen));
			assertTrue(screen, device.service(AudioCacheService.class).contains(uri));
		}
	}

	private static byte[] readAsset(String name) {
		try (InputStream in = org.robolectric.RuntimeEnvironment.getApplication().getAssets().open(name)) {
			// Fails the test through AssertionError if the asset can't be read.
			return in.readAllBytes();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private void close(ActivityController<? extends Activity> controller) {
		// Runs the full teardown and then settles, so that services started or stopped while
		// closing have run before the next step.
		controller.pause().stop().destroy();
		device.settle();
	}

	private void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		device.settle();
	}

	/** Opens the row's context menu and picks the entry of the menu group. */
	private void select(Activity activity, int index, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(activity, index).createContextMenu(menu);
		MenuItem chosen = null;
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
				chosen = menu.getItem(i);
		if (chosen == null) {
			// Groups 11 to 19 (cache) have no entry of their own in the menu: the item carries the row.
			chosen = new org.robolectric.fakes.RoboMenuItem(index);
			((org.robolectric.fakes.RoboMenuItem) chosen).setGroupId(group);
			assertTrue(activity.getLocalClassName() + " group " + group, group > 10);
		}
		// FEATURE_CONTEXT_MENU makes the activity handle the item as a context-menu choice.
		activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, chosen);
		device.settle();
	}

	/**
	 * The latest dialog must be a support-library AlertDialog, or the cast fails.
	 */
	private void dialogButton(int which) {
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		device.settle();
	}

	/**
	 * MODE_ERRORED on the write-settings op makes the app see the permission as not granted.
	 */
	private void denyWriteSettings() {
		Context app = device.app;
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
	}

	private static void allowWriteSettings(Context context) {
		shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
				context.getPackageName(), AppOpsManager.MODE_ALLOWED);
	}

	private static View row(Activity activity, int index) {
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		// Lays out the list at 480 by 4000 px so it binds view holders; a row outside that area
		// has no holder, and its itemView lookup throws.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 4000);
		return recycler.findViewHolderForAdapterPosition(index).itemView;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String name(String screen) {
		// For example, "a.b.AudioX" gives "AudioX".
		return screen.substring(screen.lastIndexOf('.') + 1);
	}

	private static String[] array(Activity activity, String screen, String suffix) {
		// Looks up the array named after the screen and the suffix; a missing name yields id 0,
		// which makes getStringArray fail.
		return activity.getResources().getStringArray(activity.getResources().getIdentifier(name(screen) + "_" + suffix, "array",
				activity.getPackageName()));
	}

	private static int indexOfType(Activity activity, String screen, String type) {
		// Gives the first row of that type, or -1 when the screen has none.
		return java.util.Arrays.asList(array(activity, screen, "track_types")).indexOf(type);
	}

	private static boolean expandable(Activity activity, String screen) {
		// Decided from the screen's type and file arrays, the same way the screens decide.
		return Playlist.isExpandable(activity, activity.getResources().getIdentifier(name(screen) + "_track_types", "array", activity.getPackageName()),
				activity.getResources().getIdentifier(name(screen) + "_track_files", "array", activity.getPackageName()));
	}
}

