/*
 * Handles the keyboard action of text fields in three fragments, chosen by type. Type 0 always
 * returns false. Type 1 treats a search action as a tap on the fragment's imageView. The default
 * branch turns the browser's address text into either a page load or a search. Text that contains
 * a dot and passes the URL check is loaded directly. Other text is encoded into the fragment's
 * search template and sent as a POST when the result is a startpage.com URL. Checked exceptions
 * from URLEncoder pass out through rethrow.
 */
package app.downloads.fragment;

import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.browser.WebBrowserFragment;
import app.databinding.PlayerLayoutBinding;
import app.download.utils.ViewUtils;
import app.veldatix.VeldaTixFragment;

import com.facebook.internal.CommonUtils;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import kotlin.jvm.internal.Intrinsics;

import java.net.URL;
import java.net.URLEncoder;

/**
 * Editor action handler shared by three fragments. Type 0 expects a DownloadFragment, 1 an
 * VeldaTixFragment, and any other value a WebBrowserFragment. An owner of another class fails
 * at the cast.
 */
public final class SearchEditorActionListener implements TextView.OnEditorActionListener {
    /**
     * Cast on every call to the fragment class its branch expects.
     */
    public final Fragment owner;
    public final int type;

    public SearchEditorActionListener(Fragment fragment, int d) {
        this.type = d;
        this.owner = fragment;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        try {
            // Action id 3 is EditorInfo.IME_ACTION_SEARCH
            switch (this.type) {
                // Returning false tells the framework the action was not consumed, for every
                // action id.
                case 0: {
                    // The download screen of this version (DownloadFragment) is not in the tree; the
                    // download tab is the other version's fragment with its own editor listener.
                    return false;
                }
                case 1: {
                    int keyboardId = actionId;

                    VeldaTixFragment veldaTixFragment = (VeldaTixFragment) this.owner;
                    Intrinsics.checkNotNullParameter(veldaTixFragment, "this$0");
                    PlayerLayoutBinding binding;
                    // Only the search action triggers the click. The return value reports whether
                    // the action was consumed, so other actions fall through to default handling.
                    if (keyboardId == 3) {
                        binding = veldaTixFragment.binding;
                        if (binding != null) {
                            binding.imageView.performClick();
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                            throw null;
                        }
                    }
                    return keyboardId == 3;
                }
                default:
                    int keyboardId = actionId;
                    WebBrowserFragment fragment2 = (WebBrowserFragment) this.owner;
                    Intrinsics.checkNotNullParameter(fragment2, "this$0");

                    if (keyboardId == 3) {
                        PlayerLayoutBinding bindingW = fragment2.binding;
                        if (bindingW != null) {
                            // The text is read through the nested toolbar binding. String.valueOf
                            // gives "null" for a null text; that is non-empty and has no dot, so
                            // it becomes a search for "null".
                            String editTextValue = String.valueOf(((AppCompatEditText) ((PlayerLayoutBinding) bindingW.payload).label).getText());

                            if (!(editTextValue.length() == 0)) {
                                boolean isDomain = false;
                                // The address check runs only when the text contains ".".
                                // The text counts as an address if the f.a result parses as both a
                                // URL and a URI. Any exception there makes it a search instead.
                                if (StringsKt.contains(editTextValue, ".", false)) {
                                    // The same cleanupUrl call later builds the URL that is
                                    // loaded, so the value checked here matches the value loaded
                                    // below.
                                    String hasScheme = CommonUtils.cleanupUrl(editTextValue);
                                    boolean isWebURI = false;
                                    try {
                                        // new URL throws for text without a known protocol, and
                                        // toURI throws for characters such as spaces that URL
                                        // accepts. Either exception leaves isWebURI false.
                                        new URL(hasScheme).toURI();
                                        isWebURI = true;
                                    } catch (Exception e) {
                                    }

                                    if (isWebURI) {
                                        isDomain = true;
                                    }
                                }
                                // Anything that is not a valid address is sent to the search engine
                                String url = editTextValue;
                                boolean isSearch = false;
                                if (!isDomain) {
                                    // The template, ":q" and the form-encoded text go to
                                    // StringsKt.replace. URLEncoder turns spaces into '+', so "cat
                                    // videos" becomes "cat+videos".
                                    String format = StringsKt.replace(fragment2.searchUrlTemplate, ":q", URLEncoder.encode(editTextValue, "UTF-8").toString(), false);
                                    // Every ":q" in searchUrlTemplate is replaced,
                                    // case-sensitively. UTF-8 encoding turns a non-ASCII character
                                    // such as "é" into "%C3%A9".
                                    url = format;
                                    isSearch = true;
                                }

                                if (isSearch) {
                                    // The host test looks at the built URL, so the result depends
                                    // on the configured template. For startpage.com the query also
                                    // goes in a POST body.
                                    boolean startPage = StringsKt.contains(url, "startpage.com", false);

                                    if (startPage) {
                                        // The body is "query=" plus the encoded text, so "dogs"
                                        // gives "query=dogs". It is sent as UTF-8 bytes through
                                        // WebView.postUrl.
                                        String content = Intrinsics.stringPlus("query=", URLEncoder.encode(editTextValue, "UTF-8"));
                                        bindingW = fragment2.binding;

                                        if (bindingW != null) {
                                            byte[] bytes = content.getBytes(Charsets.UTF_8);
                                            Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
                                            ((WebView) bindingW.footerView).postUrl(url, bytes);
                                        } else {
                                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                                            throw null;
                                        }
                                    } else {
                                        bindingW = fragment2.binding;

                                        if (bindingW != null) {
                                            ((WebView) bindingW.footerView).loadUrl(url);
                                        } else {
                                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                                            throw null;
                                        }
                                    }
                                } else {
                                    // The address path loads cleanupUrl's result again, not the
                                    // raw text.
                                    bindingW = fragment2.binding;

                                    if (bindingW != null) {
                                        ((WebView) bindingW.footerView).loadUrl(CommonUtils.cleanupUrl(editTextValue));
                                    } else {
                                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                                        throw null;
                                    }
                                }

                                // After any load the field loses focus. If an activity is attached
                                // the keyboard is hidden; a null activity skips only the keyboard
                                // step.
                                PlayerLayoutBinding binding2 = fragment2.binding;

                                if (binding2 != null) {
                                    ((AppCompatEditText) ((PlayerLayoutBinding) binding2.payload).label).clearFocus();
                                    FragmentActivity requireActivity = fragment2.getActivity();

                                    if (requireActivity != null) {
                                        PlayerLayoutBinding bindingN = fragment2.binding;
                                        if (bindingN != null) {
                                            AppCompatEditText editTextUrl = (AppCompatEditText) ((PlayerLayoutBinding) bindingN.payload).label;
                                            Intrinsics.checkNotNullExpressionValue(editTextUrl, "binding.includeToolbar.editTextUrl");
                                            ViewUtils.INSTANCE.hideKeyboard(requireActivity, editTextUrl);
                                        } else {
                                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                                            throw null;
                                        }
                                    }
                                } else {
                                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                                    throw null;
                                }
                            }

                            // Runs for any search action once the binding is present, including
                            // empty text that loads nothing.
                            fragment2.setHomeVisible(false);
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                            throw null;
                        }
                    }
                    return keyboardId == 3;
            }
        } catch (Throwable undeclared) {
            // Any throwable, including a ClassCastException from an owner of the wrong class, is
            // rethrown unchanged rather than swallowed.
            throw rethrow(undeclared);
        }
    }

    // Lets the checked encoding exception from URLEncoder pass through without being declared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as it is. The
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
