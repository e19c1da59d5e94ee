/*
 * Asks whether to turn on daily-reward notifications, with an enable button and a cancel button,
 * and reports the choice to the hosting activity through OnDialogDismissListener, naming this
 * class as the sender. Both buttons are recolored after the dialog is shown. The listener is taken
 * from the activity when the fragment attaches.
 */
package mobile.app.topitup.UI.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import mobile.app.topitup.R;
import mobile.app.topitup.listener.OnDialogDismissListener;

public class DailyRewardsNotificationEnableDialogFragment extends DialogFragment {

    public static final String DIALOG_TAG = "DailyRewardsNotificationEnableDialogFragment";
    private Button positiveBtn;
    private Button negativeBtn;
    private OnDialogDismissListener mOnDialogDismissListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_daily_rewards_notification_enable, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);

        builder.setPositiveButton(getResources().getString(R.string.dialog_daily_rewards_notification_enable_positive_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The listener is told first and the fragment is dismissed afterwards, so the
                // callback runs while the dialog is still attached.
                mOnDialogDismissListener.onDialogPositiveButtonPressed(DailyRewardsNotificationEnableDialogFragment.class);
                dismiss();
            }
        }).setNegativeButton(getResources().getString(R.string.dialog_cancel_button_title), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Here the order is reversed: the dialog is cancelled before the host learns of
                // the refusal.
                DailyRewardsNotificationEnableDialogFragment.this.getDialog().cancel();
                mOnDialogDismissListener.onDialogNegativeButtonPressed(DailyRewardsNotificationEnableDialogFragment.class);
            }
        });

        AlertDialog dialog = builder.create();
        // Shown before getButton, since AlertDialog creates its buttons only when it is shown;
        // both lookups below would return null otherwise.
        dialog.show();

        positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveBtn.setTextColor(getResources().getColor(R.color.topitup_dialog_title_red));

        negativeBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeBtn.setTextColor(getResources().getColor(R.color.topitup_dialog_title_red));

        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnDialogDismissListener, or this cast throws
        // ClassCastException.
        mOnDialogDismissListener = (OnDialogDismissListener) activity;
    }
}
