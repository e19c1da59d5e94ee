/*
 * Confirms a successful redeem with a single OK button. The press is reported to the parent
 * fragment through OnDialogDismissListener, passing this class so the parent can tell which dialog
 * sent it.
 */
package mobile.app.topitup.UI.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import mobile.app.topitup.R;
import mobile.app.topitup.listener.OnDialogDismissListener;

public class RedeemSuccessDialogFrament extends DialogFragment {

    public static final String DIALOG_TAG = "RedeemSuccessDialogFrament";

    private Button mPositiveBtn;
    private OnDialogDismissListener mOnDialogDismissListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_success_redeem, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setPositiveButton(getResources().getString(R.string.dialog_ok_button_title), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mOnDialogDismissListener.onDialogPositiveButtonPressed(RedeemSuccessDialogFrament.class);
            }
        });

        AlertDialog dialog = builder.create();
        // Shown here so the positive button exists when getButton reads it for the recolor.
        dialog.show();

        mPositiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        mPositiveBtn.setTextColor(ContextCompat.getColor(getActivity(),R.color.topitup_actionbar_red));
        return dialog;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Must be shown through the child fragment manager of a fragment that implements the
        // listener. The listener is read from getParentFragment, and a parent of another type
        // makes the cast throw ClassCastException.
        mOnDialogDismissListener = (OnDialogDismissListener) getParentFragment();
    }

}
