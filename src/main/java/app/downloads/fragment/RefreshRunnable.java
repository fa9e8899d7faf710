/*
 * Refreshes DownloadFragment's download list in two steps chosen by type. Type 0 copies
 * DownloadManager's queue into the fragment's items while holding a lock on that list. If the
 * fragment is visible and bound, it then posts a type-1 runnable to the main looper after 100 ms.
 * Type 1 notifies the adapter, dismisses the options sheet, scrolls the list to the top and shows
 * an ad in the container. Type 0 does no view work itself and leaves all of it to type 1 on the
 * main looper.
 */
package app.downloads.fragment;

import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.AdInstance;
import app.config.AppConfig;
import app.data.DownloadEntity;
import app.databinding.PlayerLayoutBinding;
import app.data.DownloadManager;
import app.download.ui.DownloadOptionsSheet;
import app.logging.ErrorLogger;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class RefreshRunnable implements Runnable {
    public final DownloadFragment fragment;
    public final int type;

    public RefreshRunnable(DownloadFragment downloadFragment, int d) {
        this.type = d;
        this.fragment = downloadFragment;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                DownloadFragment downloadFragment = this.fragment;
                Intrinsics.checkNotNullParameter(downloadFragment, "this$0");

                try {
                    List<DownloadEntity> list = downloadFragment.items;
                    Intrinsics.checkNotNullExpressionValue(list, "items");
                    // Clearing and refilling happen inside one synchronized block on items, so any
                    // other code that also locks items never sees the list half-filled.
                    synchronized (list) {
                        downloadFragment.items.clear();
                        List<DownloadEntity> lst = downloadFragment.items;
                        // The queue is read fresh on each run. If anything in the block throws,
                        // the catch below only logs it, and items can be left empty after the
                        // clear.
                        lst.addAll(DownloadManager.getDownloadQueue());
                        boolean isVisible = downloadFragment.isVisible();

                        // Visibility and binding are checked only at posting time. Type 1 checks
                        // the binding again and throws UninitializedPropertyAccessException if it
                        // was cleared during the 100 ms delay.
                        if (isVisible && downloadFragment.binding != null) {
                            new Handler(Looper.getMainLooper()).postDelayed(new RefreshRunnable(downloadFragment, 1), 100);
                        }
                        return;
                    }
                } catch (Exception e) {
                    ErrorLogger.logger.d(e);
                    return;
                }
            }
            default: {
                DownloadFragment downloadFragment = this.fragment;
                Intrinsics.checkNotNullParameter(downloadFragment, "this$0");

                // notifyDataSetChanged is used because the whole list was replaced, with no
                // per-item changes tracked.
                RecyclerView.Adapter adapter = downloadFragment.downloadAdapter;

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                DownloadOptionsSheet presenter = downloadFragment.downloadPresenter;
                if (presenter != null) {
                    presenter.dismiss();
                }

                // The ad is shown only while the fragment still has an activity and an AdInstance
                // is configured. Otherwise the refresh ends after the scroll.
                PlayerLayoutBinding l = downloadFragment.binding;
                if (l != null) {
                    ((RecyclerView) l.contentView).scrollToPosition(0);
                    if (downloadFragment.getActivity() != null) {
                        AdInstance adInstance = AppConfig.adInstance;
                        if (adInstance != null) {
                            FragmentActivity requireActivity = downloadFragment.requireActivity();
                            Intrinsics.checkNotNullExpressionValue(requireActivity, "requireActivity()");
                            PlayerLayoutBinding l6 = downloadFragment.binding;
                            if (l6 != null) {
                                RelativeLayout relativeLayout = (RelativeLayout) l6.payload;
                                Intrinsics.checkNotNullExpressionValue(relativeLayout, "binding.mrecContainer");
                                AdInstance.showAdIn(adInstance, requireActivity, relativeLayout);
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("binding");
                                throw null;
                            }
                        }
                    }
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
            }
        }
    }
}
