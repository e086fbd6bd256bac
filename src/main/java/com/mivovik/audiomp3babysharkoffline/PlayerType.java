package com.mivovik.audiomp3babysharkoffline;

/**
 * The player the screens use; its ordinal is the PLAYER_TYPE extra.
 */
public enum PlayerType {
	STREAM
}
