/*
 * Runs one deferred step on the story viewer, posted through a main-looper Handler by the other
 * story listeners, either closing the download options sheet or pausing or resuming the segmented
 * progress bar.
 */
package ui.story.listeners;

import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.insta.InstaStoryViewActivity;

import app.logging.ErrorLogger;

import pt.tornelas.segmentedprogressbar.SegmentedProgressBar;

import app.download.ui.DownloadOptionsSheet;

/**
 * action selects the deferred step: 0 dismisses the options sheet, 2 and 3 call pause() on the
 * progress bar, and 1, 4 and any other value call start().
 */
public final class StoryProgressRunnable implements Runnable {
    /**
     * Fixed at construction, so each posted runnable performs exactly one step.
     */
    public final int action;
    /**
     * Both the options sheet and the progress bar are read from this activity when run executes,
     * not when the runnable is created.
     */
    public final InstaStoryViewActivity activity;

    public StoryProgressRunnable(InstaStoryViewActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                {
                    // Errors from dismiss are logged rather than rethrown, since run executes on
                    // the main thread where an uncaught exception would stop the app.
                    try {
                        DownloadOptionsSheet optionsSheet = activity.optionsSheet;
                        // A null sheet means nothing to dismiss, and the step is silently skipped.
                        if (optionsSheet != null) {
                            optionsSheet.dismiss();
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    return;
                }
            case 1:
                {
                    ((SegmentedProgressBar) activity.binding.contentView).start();
                    return;
                }
            case 2:
                {
                    ((SegmentedProgressBar) activity.binding.contentView).pause();
                    return;
                }
            case 3:
                {
                    ((SegmentedProgressBar) activity.binding.contentView).pause();
                    return;
                }
            case 4:
                {
                    ((SegmentedProgressBar) activity.binding.contentView).start();
                    return;
                }
            default:
                {
                    ((SegmentedProgressBar) activity.binding.contentView).start();
                    return;
                }
        }
    }
}
