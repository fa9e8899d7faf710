package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import download.video.tiktok.nowatermark.tiktokdownloader.databinding.DialogContentEditTextBinding;

/**
 * Two views of the downloaded-files tab of the other generation share this binding: the list
 * (type 9: the recycler view, its pull-to-refresh layout and the empty text as first, second and
 * third view) and the rename dialog (inflate: editText the name, resolutionEditText the second
 * field, parentLayout the dialog's root).
 */
public final class BookmarkHistoryBinding {
    public final int type;
    public final View rootView;
    public final View firstView;
    public final View secondView;
    public final View thirdView;
    public final View editText;
    public final View resolutionEditText;
    public final View parentLayout;

    public BookmarkHistoryBinding(ConstraintLayout rootView, View firstView, View secondView, View thirdView, int type) {
        this.type = type;
        this.rootView = rootView;
        this.firstView = firstView;
        this.secondView = secondView;
        this.thirdView = thirdView;
        this.editText = null;
        this.resolutionEditText = null;
        this.parentLayout = null;
    }

    private BookmarkHistoryBinding(LinearLayout parentLayout, View editText, View resolutionEditText) {
        this.type = 0;
        this.rootView = parentLayout;
        this.firstView = null;
        this.secondView = null;
        this.thirdView = null;
        this.editText = editText;
        this.resolutionEditText = resolutionEditText;
        this.parentLayout = parentLayout;
    }

    public View root() {
        return rootView;
    }

    /** The rename dialog's views (the app's one-field dialog layout). */
    public static BookmarkHistoryBinding inflate(LayoutInflater inflater) {
        DialogContentEditTextBinding dialog = DialogContentEditTextBinding.inflate(inflater);
        return new BookmarkHistoryBinding((LinearLayout) dialog.getRoot(), dialog.editText, dialog.editTextLarge);
    }
}
