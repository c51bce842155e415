package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * How the screens play their tracks. Its ordinal is the PLAYER_TYPE extra of the intents sent to
 * AudioService and of its STATE_CHANGED broadcast.
 */
public enum PlayerType {
	STREAM
}
