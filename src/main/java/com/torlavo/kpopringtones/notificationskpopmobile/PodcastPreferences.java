package com.torlavo.kpopringtones.notificationskpopmobile;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Playback settings kept in the app's default shared preferences.
 */
public class PodcastPreferences {
	private static final String PLAYER_TYPE = "PLAYER_TYPE";

	/**
	 * @return The stored player type, STREAM when none is stored
	 */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
