/*
 * Starts playback once a MediaPlayer is prepared, serving two screens chosen by mode: mode 0
 * treats target as the story viewer and any other value as the app intro fragment. For a story,
 * the video starts only when the options sheet exists and its dialog is not showing; it then hides
 * the spinner, starts the video view and resumes the progress bar 100 ms later. For the intro, it
 * marks the video prepared, reveals its container on the UI thread, and starts looped playback.
 */
package ui.story.listeners;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import appintro.CustomAppIntroFragment;
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.insta.InstaStoryViewActivity;
import app.download.ui.DownloadOptionsSheet;

public final class StoryMediaPreparedListener implements MediaPlayer.OnPreparedListener {
    public final int mode;
    /**
     * Cast in onPrepared according to mode, so a target that does not match its mode raises
     * ClassCastException.
     */
    public final Object target;

    public StoryMediaPreparedListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onPrepared(MediaPlayer player) {
        switch (mode) {
            case 0:
                {
                    InstaStoryViewActivity activity = (InstaStoryViewActivity) target;
                    DownloadOptionsSheet optionsSheet = activity.optionsSheet;
                    // Playback only starts while the download sheet is not shown
                    boolean sheetHidden = false;
                    // A null sheet leaves sheetHidden false, so playback does not start and the
                    // spinner stays visible.
                    if (optionsSheet != null) {
                        Dialog dialog = optionsSheet.bottomSheetDialog;
                        if (!dialog.isShowing()) {
                            sheetHidden = true;
                        }
                    }
                    if (sheetHidden) {
                        activity.binding.progressView.setVisibility(View.GONE);
                        ((VideoView) activity.binding.footerView).start();
                        // StoryProgressRunnable with action 1 calls start() on the progress bar,
                        // keeping the bar in step with the video.
                        new Handler(Looper.getMainLooper()).postDelayed(new StoryProgressRunnable(activity, 1), 100L);
                    }
                    return;
                }
            default:
                {
                    CustomAppIntroFragment fragment = (CustomAppIntroFragment) target;
                    // Set before playback starts, recording that the intro video is ready.
                    fragment.videoPrepared = true;
                    Activity activity = fragment.getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> fragment.binding.containerVideoView.setVisibility(View.VISIBLE));
                    }
                    // Looping is set on the prepared player itself, so the intro video repeats
                    // after it ends.
                    player.setLooping(true);
                    fragment.binding.videoView.start();
                    return;
                }
        }
    }
}
