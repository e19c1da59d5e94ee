/*
 * Builds a one-button dialog from the daily-rewards-submitted layout and reports the OK press to
 * the hosting activity. That activity must implement OnDialogDismissListener and is passed this
 * class to identify the sender.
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

public class DailyRewardSubmittedDialogFragment extends DialogFragment {

    public static final String DIALOG_TAG = "DailyRewardSubmittedDialogFragment";
    private Button positiveBtn;
    private OnDialogDismissListener mOnDialogDismissListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_daily_rewards_submitted, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setPositiveButton(getResources().getString(R.string.dialog_ok_button_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Passes the class object so that a single listener can tell which dialog was
                // confirmed.
                mOnDialogDismissListener.onDialogPositiveButtonPressed(DailyRewardSubmittedDialogFragment.class);
            }
        });

        AlertDialog dialog = builder.create();
        // The dialog is shown here because AlertDialog creates its buttons only on show. Before
        // that, getButton returns null, and the recolor below needs the button.
        dialog.show();

        positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveBtn.setTextColor(getResources().getColor(R.color.topitup_dialog_title_red));

        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException when the host activity does not implement the listener.
        mOnDialogDismissListener = (OnDialogDismissListener) activity;
    }
}
