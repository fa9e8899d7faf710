/*
 * Hides the story viewer's loading indicator when video playback fails, and reports the error as
 * handled.
 */
package ui.story.listeners;

import android.media.MediaPlayer;
import android.view.View;

import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.insta.InstaStoryViewActivity;

public final class StoryVideoErrorListener implements MediaPlayer.OnErrorListener {
    public final InstaStoryViewActivity activity;

    public StoryVideoErrorListener(InstaStoryViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onError(MediaPlayer player, int what, int extra) {
        activity.binding.progressView.setVisibility(View.GONE);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener.
        return true;
    }
}
