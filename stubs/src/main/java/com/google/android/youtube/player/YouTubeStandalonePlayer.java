// Stand-in for the video app's standalone player library: builds the intent that asks the video
// app to play a video, with the caller's values as extras.
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;

public final class YouTubeStandalonePlayer {
    static final String ACTION_PLAY_VIDEO = "com.google.android.youtube.player.action.PLAY_VIDEO";
    static final String PLAYER_PACKAGE = "com.google.android.youtube";

    private YouTubeStandalonePlayer() {
    }

    public static Intent createVideoIntent(Activity activity, String apiKey, String videoId, int startMillis,
                                           boolean autoplay, boolean lightbox) {
        return new Intent(ACTION_PLAY_VIDEO)
                .setPackage(PLAYER_PACKAGE)
                .putExtra("api_key", apiKey)
                .putExtra("video_id", videoId)
                .putExtra("start_time_millis", startMillis)
                .putExtra("autoplay", autoplay)
                .putExtra("lightbox_mode", lightbox)
                .putExtra("app_package", activity.getPackageName());
    }
}
