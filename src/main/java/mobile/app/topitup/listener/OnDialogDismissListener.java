package mobile.app.topitup.listener;

/**
 * Implemented by the host of a dialog fragment; the dialog passes its own class.
 */
public interface OnDialogDismissListener {
    void onDialogPositiveButtonPressed(Class dialogClass);

    void onDialogNegativeButtonPressed(Class dialogClass);
}
