/*
 * Ways the player can get a podcast's tracks; streaming is the only one.
 */
package com.zalvania.lgunafflma;

/**
 * How the player gets a podcast's tracks.
 */
public enum PlayerType {
    STREAM
}
