package util;

/** A value that a dialog's listener reads when a button is pressed (set when the dialog opens). */
public final class DialogRef {
    public Object element;

    public DialogRef(Object element) {
        this.element = element;
    }
}
