/*
 * On a large vertical scroll, posts a task to the UI thread that re-injects the page's download
 * buttons and detection script.
 */
package app.browser;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

public final class ScrollChangeListener implements View.OnScrollChangeListener {

    public final WebBrowserFragment owner;

    public ScrollChangeListener(WebBrowserFragment f) {
        owner = f;
    }

    @Override
    public final void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Refresh the injected page buttons only after a scroll of more than 500 px
        if (Math.abs(owner.retryCount-scrollY) > 500) {
            // retryCount holds the scrollY of the last refresh. With 0 stored, a scroll to 600
            // refreshes and stores 600, while a scroll to 400 does not.
            owner.retryCount = scrollY;

            FragmentActivity activity = owner.getActivity();
            if(activity != null)
                activity.runOnUiThread(new UiAction(owner,UiAction.ACTION_BROWSER_PAGE_INIT_BUTTON));

        }
    }
}
