/*
 * Runs SetRingtoneService on a bundled track and checks what it leaves behind: the system default
 * sound for the requested type, a MediaStore row for the copied file, one broadcast and a toast.
 * Before each test a receiver is registered that records broadcast actions with the service prefix
 * stripped. setSound sends the same extras a screen would, calls the handler directly, then drains
 * the main looper so posted work has run before the asserts.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * This prefix is shared by the extras and the broadcast actions; the receiver strips it, so
	 * the list holds only RINGTONE_SET or ERROR.
	 */
	static final String SERVICE = "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.";

	final Context context = RuntimeEnvironment.getApplication();
	/**
	 * JUnit creates a new instance for each test method, so this list starts empty in every test.
	 */
	final List<String> broadcasts = new ArrayList<>();

	@Before
	public void listen() {
		// As the screens' SetRingtoneReceiver is registered.
		IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
		filter.addAction(SERVICE + "ERROR");
		// Every category an intent carries must be in the filter, so adding DEFAULT lets
		// broadcasts that carry it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent.getAction().substring(SERVICE.length()));
			}
		}, filter);
	}

	/** Sends the intent a screen's setRingtone sends, for a bundled track, and runs it. */
	void setSound(String file, int type) {
		Intent intent = new Intent(context, SetRingtoneService.class);
		// The folder extra is empty, and the asset is named by its bare file name, the same name
		// openFd reads below.
		intent.putExtra(SERVICE + "AUDIO_ITEM", new AudioItem(file, "Mid", "", AudioItem.Type.ASSET));
		intent.putExtra(SERVICE + "AUDIO_FOLDER", "");
		intent.putExtra(SERVICE + "RINGTONE_TYPE", type);
		// onHandleIntent is called directly on the created service, so the work runs on the test
		// thread.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// Idling the main looper runs anything the service posted to it, such as the broadcast and
		// the toast, before the asserts.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void assetBecomesTheDefaultAlarm() throws Exception {
		setSound("tone_mid.wav", RingtoneManager.TYPE_ALARM);

		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
		Cursor entry = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE,
				MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.Audio.AudioColumns.IS_RINGTONE }, null, null, null);
		assertTrue(entry.moveToFirst());
		File copy = new File(entry.getString(0));
		// The copy must sit in a folder whose name is Environment.DIRECTORY_ALARMS, and its size
		// must equal the asset's length.
		assertEquals(Environment.DIRECTORY_ALARMS, copy.getParentFile().getName());
		assertEquals(context.getAssets().openFd("tone_mid.wav").getLength(), copy.length());
		assertEquals("Mid", entry.getString(1));
		// IS_ALARM is 1 and IS_RINGTONE is 0, so only the requested type is flagged on the row.
		assertEquals(List.of(1, 0), List.of(entry.getInt(2), entry.getInt(3)));
		// Setting the alarm must leave the ringtone default unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
		assertEquals(List.of("RINGTONE_SET"), broadcasts);
		// The toast text includes the title "Mid" taken from the AudioItem.
		assertEquals("Mid is now your alarm sound.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void missingTrackIsAnError() {
		// A file name absent from the assets must produce ERROR, leave the ringtone default unset,
		// and show the failure toast.
		setSound("missing.wav", RingtoneManager.TYPE_RINGTONE);

		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
		assertEquals(List.of("ERROR"), broadcasts);
		assertEquals("Unable to set the ringtone.", ShadowToast.getTextOfLatestToast());
	}
}
