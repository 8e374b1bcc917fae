/*
 * Reads the player type saved by name under PLAYER_TYPE in the default preferences, or STREAM when
 * none is saved; an unknown name makes valueOf throw.
 */
package com.renverix.arijit.singh;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context ctx) {
        String name = PreferenceManager.getDefaultSharedPreferences(ctx).getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
