package com.mivorio.dev656972.app844459;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings kept in the app's default preferences. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The stored player type; streaming when none is stored. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
