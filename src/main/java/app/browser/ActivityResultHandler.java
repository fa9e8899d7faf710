/*
 * Handles an activity result for the browser fragment. On RESULT_OK with a "url" string extra, it
 * loads that URL in the fragment's web view and hides the home view. A result with no data, no
 * extra or another result code changes nothing.
 */
package app.browser;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.fragment.app.Fragment;

public final class ActivityResultHandler implements ActivityResultCallback{

    public final Fragment fragment;

    public ActivityResultHandler(Fragment f) {
        fragment = f;
    }

    @Override
    public final void onActivityResult(Object o) {
        // The fragment passed in must be a WebBrowserFragment, or this cast throws.
        WebBrowserFragment wbf = ((WebBrowserFragment) fragment);
        ActivityResult result = (ActivityResult) o;

        if (result.getResultCode() == Activity.RESULT_OK) {
            String url = null;
            Intent intent = result.getData();
            if(intent != null)
                url = intent.getStringExtra("url");

            if(url != null){
                wbf.binding.footerView.loadUrl(url);
                wbf.setHomeVisible(false);
            }
        }
    }

}
