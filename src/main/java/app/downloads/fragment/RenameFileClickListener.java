/*
 * Applies a name typed in a rename dialog to a downloaded file, then updates the stored entity,
 * the media scan and the list row. The name is checked for emptiness and length and joined with
 * the kept extension. It is then applied either by File.renameTo or by a display-name update
 * through the ContentResolver. After a rename, the entity's path changes, a coroutine is launched
 * with the entity, both paths are rescanned and the row at position is redrawn. Unless renameTo
 * fails, an ad load is requested and the keyboard is hidden whichever button was pressed.
 */
package app.downloads.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import download.video.tiktok.nowatermark.tiktokdownloader.R;

import app.ads.AdInstance;
import app.analytics.CoroutineBuilders;
import app.config.AppConfig;
import app.data.DownloadEntity;
import app.download.utils.AnalyticsWrapper;
import app.download.utils.MediaUtils;
import app.download.utils.ViewUtils;
import util.DialogRef;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;

/**
 * Handles the buttons of the rename dialog for one downloaded item. On the positive path, file is
 * read before Android 10 or for a private file (privateFlag 1), and contentUri otherwise. Each must be set for its path.
 */
public final class RenameFileClickListener implements DialogInterface.OnClickListener {
    public final AppCompatEditText inputView;
    public final DownloadedItemsFragment owner;
    public final String extension;
    public final DownloadEntity entity;
    public final DialogRef file;
    public final DialogRef contentUri;
    /**
     * The adapter index of the row that is redrawn after a successful rename.
     */
    public final int position;

    public RenameFileClickListener(AppCompatEditText inputView, DownloadedItemsFragment owner, String extension, DownloadEntity downloadEntity, DialogRef file, DialogRef contentUri, int position) {
        this.inputView = inputView;
        this.owner = owner;
        this.extension = extension;
        this.entity = downloadEntity;
        this.file = file;
        this.contentUri = contentUri;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AppCompatEditText inputView = this.inputView;
        DownloadedItemsFragment owner = this.owner;
        String extension = this.extension;
        DownloadEntity entity = this.entity;
        DialogRef file = this.file;
        DialogRef contentUri = this.contentUri;
        Intrinsics.checkNotNullParameter(inputView, "$inputView");
        Intrinsics.checkNotNullParameter(owner, "this$0");
        Intrinsics.checkNotNullParameter(extension, "$fileExt");
        Intrinsics.checkNotNullParameter(entity, "$fileEntity");
        Intrinsics.checkNotNullParameter(file, "$f");
        Intrinsics.checkNotNullParameter(contentUri, "$contentUri");
        // -1 is DialogInterface.BUTTON_POSITIVE
        if (which == -1) {
            // The bare name, without extension; the stored extension is appended below.
            String newName = String.valueOf(inputView.getText());
            boolean valid = false;

            // An empty name leaves valid false with no toast, while a name over
            // MAX_FILENAME_LENGTH shows the limit in a toast. In both cases fileStr is still
            // built, but nothing is renamed.
            if (!(newName.length() == 0)) {
                int newNameLength = newName.length();
                if (newNameLength <= AppConfig.MAX_FILENAME_LENGTH) {
                    valid = true;
                } else {
                    Toast.makeText(owner.getActivity() == null ? null : owner.getActivity().getApplicationContext(), owner.getString(R.string.max_filename_length_error, Integer.valueOf(AppConfig.MAX_FILENAME_LENGTH)),
                            0).show();
                }
            }
            StringBuilder sb = new StringBuilder();

            // fileStr is the truncated name, a dot and the extension. For example, "clip" and
            // "mp4" give "clip.mp4" when truncation leaves "clip" unchanged.
            int extLength = AppConfig.MAX_FILENAME_LENGTH;
            sb.append(MediaUtils.truncateString(newName, extLength));
            sb.append('.');
            sb.append(extension);

            String fileStr = sb.toString();

            // Both an unchanged name and an invalid one skip the rename; the ad load and the
            // keyboard step below still run.
            if (!Intrinsics.areEqual(fileStr, entity.getFileName()) && valid) {
                // The new path is built by swapping the old file name inside filePath. For
                // example, "/dl/a.mp4" with "a.mp4" renamed to "b.mp4" becomes "/dl/b.mp4".
                String generated = entity.filePath.replace(entity.getFileName(), fileStr);
                String oldPath = entity.filePath;

                // Before Android 10, or for private files, the file is renamed directly on disk
                if ((Build.VERSION.SDK_INT < 29) || entity.privateFlag == 1) {
                    File newFile = new File(generated);
                    File oldFile = (File) file.element;
                    Intrinsics.checkNotNull(oldFile);
                    // A failed renameTo shows unknown_error and returns at once, so the entity
                    // update, the scans, the ad load and the keyboard step are all skipped.
                    if (!oldFile.renameTo(newFile)) {
                        Toast.makeText(owner.getActivity() == null ? null : owner.getActivity().getApplicationContext(), owner.getString(R.string.unknown_error), Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    // With no activity or no resolver the update is skipped, and the steps after
                    // this block still run.
                    FragmentActivity activity = owner.getActivity();

                    if (activity != null) {
                        ContentResolver contentResolver = activity.getContentResolver();
                        if (contentResolver != null) {
                            Object element = contentUri.element;
                            Intrinsics.checkNotNull(element);
                            Uri contentUriVal = (Uri) element;

                            ContentValues contentValues = new ContentValues();
                            // "_display_name" is the MediaStore DISPLAY_NAME column. With no
                            // selection, the update applies to the row the Uri identifies, and its
                            // returned row count is not checked.
                            contentValues.put("_display_name", fileStr);
                            contentResolver.update(contentUriVal, contentValues, null, null);
                        }
                    }
                }
                // filePath and fileName are updated before the coroutine starts, so it saves the new
                // ones; the old path is scanned so that the media store drops it.
                entity.updateFilePath(generated);

                CoroutineBuilders.launch(owner.scope, new RenameDialogUpdateCoroutine(owner, entity, null));

                MediaUtils.scanMediaFile(owner.getContext(), oldPath, IgnoreUriCallbackKt.getIgnoreUriCallback());
                // The new path is scanned with RenameFileLambda as its callback, which receives
                // the new path and the entity.
                MediaUtils.scanMediaFile(owner.getContext(), generated, new RenameFileLambda(owner, generated, entity));
                RecyclerView.Adapter adapter = owner.adapter;
                if (adapter != null) {
                    adapter.notifyItemChanged(position);
                }

                String renameMsg = owner.getString(R.string.renamed);
                Toast.makeText(owner.getActivity() == null ? null : owner.getActivity().getApplicationContext(), renameMsg, Toast.LENGTH_SHORT).show();

                // Analytics is logged last, so a missing wrapper or instance throws only after the
                // rename has taken effect.
                AnalyticsWrapper firebase = com.facebook.appevents.AppEventsCommon.firebaseAnalyticWrapper;
                if (firebase == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("firebaseAnalyticWrapper");
                    throw null;
                }
                FirebaseAnalytics firebaseAnalytics = firebase.firebaseAnalytics;

                if (firebaseAnalytics != null) {
                    firebaseAnalytics.logEvent("renameFile", null);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("firebaseAnalytics");
                    throw null;
                }
            }
        }

        // requireActivity throws if the fragment has no activity; this only happens when an
        // AdInstance is configured.
        AdInstance adInstance = AppConfig.adInstance;
        if (adInstance != null) {
            FragmentActivity activity = owner.requireActivity();
            Intrinsics.checkNotNullExpressionValue(activity, "requireActivity()");

            AdInstance.loadAd(adInstance, activity, null, 30);
        }

        // getActivity may be null once the fragment is detached, in which case the keyboard is
        // left as it is.
        FragmentActivity activity = owner.getActivity();
        if (activity != null) {
            ViewUtils.hideKeyboard(activity, inputView);
        }
    }
}
