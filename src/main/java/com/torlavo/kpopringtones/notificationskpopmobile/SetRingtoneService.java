package com.torlavo.kpopringtones.notificationskpopmobile;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound. Started by the screens with
 * AUDIO_ITEM, AUDIO_FOLDER (the playlist's asset folder, may be empty) and RINGTONE_TYPE
 * (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM). The track is copied out to the
 * public Ringtones, Notifications or Alarms folder of external storage (an asset from the app's
 * assets, an absolute path from that file, a remote track downloaded from its URL), registered with
 * the media store and made the default sound of that type. The result is broadcast with category
 * DEFAULT as RINGTONE_SET or ERROR, and shown in a toast.
 */
public class SetRingtoneService extends IntentService {

	private static final String EXTRA_AUDIO_ITEM = "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE";
	private static final String ACTION_RINGTONE_SET = "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_ERROR = "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String typeName = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
				: type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
		try {
			RingtoneManager.setActualDefaultRingtoneUri(this, type, copyOut(item, folder, type));
			finish(ACTION_RINGTONE_SET, getString(R.string.ringtone_set, item.title, typeName));
		} catch (Exception e) {
			// IO, a refused media store or settings write, or a missing item all end the same way.
			e.printStackTrace();
			finish(ACTION_ERROR, getString(R.string.unable_to_set_sound, typeName));
		}
	}

	/**
	 * Registers the track with the media store, flagged for the given type only, in the public
	 * folder of that type under the track's own file name, and copies the track into it.
	 *
	 * @return The track's media store uri
	 */
	private Uri copyOut(AudioItem item, String folder, int type) throws IOException {
		String path = Uri.parse(item.uri).getPath();
		InputStream in;
		if (!item.isAsset())
			in = new URL(item.uri).openStream();
		else if (path.startsWith("/"))
			in = new FileInputStream(path);
		else
			in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		try {
			String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			String name = new File(path).getName();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE,
					MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The media store picks the file, and a free name when this one is taken.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(dirName);
				dir.mkdirs();
				String data = new File(dir, name).getAbsolutePath();
				// The file's earlier entry, if any, goes: an entry's path is unique.
				getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] { data });
				values.put(MediaStore.MediaColumns.DATA, data);
			}
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null)
				throw new IOException("Media store refused " + name);
			OutputStream out = getContentResolver().openOutputStream(uri);
			try {
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) != -1; )
					out.write(buffer, 0, count);
			} finally {
				out.close();
			}
			return uri;
		} finally {
			in.close();
		}
	}

	private void finish(String action, final String message) {
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
		// onHandleIntent runs on a worker thread; a toast needs the main one.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
