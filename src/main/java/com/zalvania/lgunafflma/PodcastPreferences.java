/*
 * Gives the player type, which is always STREAM whatever the context.
 */
package com.zalvania.lgunafflma;

import android.content.Context;

public final class PodcastPreferences {

    /**
     * Tracks are streamed: the app has no setting to download them first.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
