/*
 * Click handler for the private folder PIN screen, with mode picking the button. Mode 0 closes the
 * screen, and mode 1 saves the PIN together with a recovery text and warns the user not to forget
 * it. Mode 2 reveals the stored PIN once the matching recovery text is entered, and any other mode
 * shows the timer layout and focuses the recovery field used to reveal the PIN. PIN and recovery
 * text live in the shared AppPreferences under private_folder_pin and
 * recovery_text_for_private_folder_pin, so mode 2 can only match after mode 1 has stored both.
 * Every mode but 0 needs the activity's binding to be set.
 */
package app.handlers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import app.databinding.PinLoginBinding;
import app.download.utils.ViewUtils;
import app.prefs.AppPreferences;
import download.video.tiktok.nowatermark.tiktokdownloader.R;
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.PrivateFolderLoginActivity;
import kotlin.jvm.internal.Intrinsics;

public final class PrivateFolderClickListener implements View.OnClickListener
{
    /**
     * Chosen at construction, and every value above 2 takes the default branch.
     */
    public final int mode;
    public final PrivateFolderLoginActivity activity;
    public PrivateFolderClickListener(PrivateFolderLoginActivity activity, int mode){
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode){
            case 0 ->{
                Activity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "");
                activity.finish();
            }
            case 1->{
                PrivateFolderLoginActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "");
                // binding is a late-initialised field, and if it was never assigned this throws
                // UninitializedPropertyAccessException rather than a NullPointerException.
                PinLoginBinding binding = activity.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }

                String recoveryText = String.valueOf(binding.editTextRecoveryText.getText());
                boolean isEmptyRecoveryText = recoveryText.length() == 0;
                // An empty recovery text means nothing is saved and no dialog appears, so the
                // click has no effect.
                if (!isEmptyRecoveryText) {
                    // activity.pin must be non-null here, or checkNotNullParameter throws before
                    // either preference is written.
                    String pin = activity.pin;
                    Intrinsics.checkNotNullParameter(pin, "pin");
                    SharedPreferences prefs = AppPreferences.prefs;
                    if (prefs == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("prefs");
                        throw null;
                    }

                    // Two separate edits are each committed with apply, which updates the
                    // in-memory preferences at once and writes to disk in the background. The PIN
                    // is written first, then the recovery text, and mode 2 reads both back.
                    SharedPreferences.Editor editor = prefs.edit();
                    Intrinsics.checkNotNullExpressionValue(editor, "prefs.edit()");
                    editor.putString("private_folder_pin", pin);
                    editor.apply();

                    SharedPreferences prefs_2 = AppPreferences.prefs;
                    if (prefs_2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("prefs");
                        throw null;
                    }

                    SharedPreferences.Editor editor_2 = prefs_2.edit();
                    Intrinsics.checkNotNullExpressionValue(editor_2, "prefs.edit()");
                    editor_2.putString("recovery_text_for_private_folder_pin", recoveryText);
                    editor_2.apply();

                    binding = activity.binding;
                    if (binding == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }

                    AppCompatEditText recoveryTextInput = binding.editTextRecoveryText;
                    Intrinsics.checkNotNullExpressionValue(recoveryTextInput, "binding.editTextRecoveryText");
                    // The keyboard is hidden first so the warning dialog appears without the soft
                    // keyboard over it.
                    ViewUtils.INSTANCE.hideKeyboard(activity, recoveryTextInput);

                    String important = activity.getString(R.string.important);
                    Intrinsics.checkNotNullExpressionValue(important, "getString(R.string.important)");
                    String dontForgetYourPin = activity.getString(R.string.dont_forget_your_pin_warning_message);
                    Intrinsics.checkNotNullExpressionValue(dontForgetYourPin, "getString(R.string.dont_\u2026your_pin_warning_message)");

                    Context context = (Context)activity;

                    Context applicationContext = context.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "activity.applicationContext");
                    // context is the same activity object, so the cast back holds, and the OK
                    // button's handling lives in PinChangeClickListener.
                    PinChangeClickListener listener = new PinChangeClickListener((PrivateFolderLoginActivity)context);

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(important);
                    builder.setMessage(dontForgetYourPin);
                    builder.setPositiveButton(applicationContext.getString(R.string.ok), listener);
                    // Nothing here finishes the activity, so whatever follows the warning happens
                    // in the OK listener.
                    builder.create().show();

                }
            }
            case 2->{
                PrivateFolderLoginActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "");
                PinLoginBinding binding = activity.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                } else {
                    // This reads the recovery field on the learn-PIN layout, not the one used when
                    // setting the PIN.
                    String recoveryText = String.valueOf(binding.editTextRecoveryTextForLearnPin.getText());
                    boolean isEmptyRecoveryText = recoveryText.length() == 0;
                    SharedPreferences prefs;
                    // Empty input returns without any message.
                    if (isEmptyRecoveryText) {
                        return;
                    }

                    SharedPreferences prefs_2 = AppPreferences.prefs;
                    if (prefs_2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("prefs");
                        throw null;
                    } else {
                        prefs = prefs_2;

                        // areEqual compares with equals and accepts null. If no recovery text was
                        // ever stored, the stored value is null and never matches the non-empty
                        // input, so the wrong-text toast is shown.
                        if (!Intrinsics.areEqual(prefs.getString("recovery_text_for_private_folder_pin", (String)null), recoveryText)) {
                            Toast.makeText((Context)activity,
                                    activity.getString(R.string.wrong_recovery_text_please_try_again),
                                    Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }

                        String yourPin = activity.getString(R.string.your_pin);
                        Intrinsics.checkNotNullExpressionValue(yourPin, "getString(R.string.your_pin)");
                        SharedPreferences prefs_3 = AppPreferences.prefs;
                        if (prefs_3 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("prefs");
                            throw null;
                        }

                        String pin = String.valueOf(prefs_3.getString("private_folder_pin", (String)null));

                        Context context_3 = (Context)activity;
                        Context applicationContext = context_3.getApplicationContext();
                        Intrinsics.checkNotNullExpressionValue(applicationContext, "activity.applicationContext");

                        // OK in this dialog goes to LoginExitClickListener, built on the same
                        // activity.
                        LoginExitClickListener listener = new LoginExitClickListener((PrivateFolderLoginActivity)context_3);
                        AlertDialog.Builder builder = new AlertDialog.Builder(context_3);
                        builder.setTitle(yourPin);
                        // The stored PIN is shown as the dialog message in plain text.
                        builder.setMessage(pin);
                        builder.setPositiveButton(applicationContext.getString(R.string.ok), listener);
                        builder.create().show();

                    }
                }
            }
            default -> {
                PrivateFolderLoginActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "");
                PinLoginBinding binding = activity.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }

                // Each step rereads activity.binding and checks it again. The effect is to hide
                // the loading and error panels and then show the timer panel, in that order.
                binding.loadingLayout.setVisibility(View.GONE);
                binding = activity.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }

                binding.errorLayout.setVisibility(View.GONE);
                binding = activity.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }

                binding.timerLayout.setVisibility(View.VISIBLE);
                binding = activity.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                } else {
                    AppCompatEditText learnPinInput = binding.editTextRecoveryTextForLearnPin;
                    Intrinsics.checkNotNullExpressionValue(learnPinInput, "binding.editTextRecoveryTextForLearnPin");
                    // The keyboard opens on the learn-PIN field, so typing goes straight into the
                    // recovery text that mode 2 checks.
                    activity.autoOpenPinViewKeyboard(learnPinInput);
                }
            }
        }
    }
}
