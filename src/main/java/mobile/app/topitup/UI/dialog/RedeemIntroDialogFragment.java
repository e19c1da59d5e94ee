/*
 * Invites the user to redeem, using a credit value passed in the CREDITS_EXTRA argument. The value
 * appears inside the formatted description and also on its own in the main image text. The
 * earn-credits and cancel presses go to the parent fragment through OnDialogDismissListener, with
 * this class as the sender, so the dialog must be shown from a fragment that implements the
 * listener.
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
import android.widget.TextView;

import mobile.app.topitup.R;
import mobile.app.topitup.listener.OnDialogDismissListener;

public class RedeemIntroDialogFragment extends DialogFragment {

    public static final String DIALOG_TAG = "RedeemIntroDialogFragment";
    public static final String CREDITS_EXTRA = "CreditsExtra";

    private Button mPositiveBtn;
    private Button mNegativeBtn;
    private TextView mDescriptionTextview;
    private TextView mMainCreditsTextView;
    private OnDialogDismissListener mOnDialogDismissListener;
    /**
     * Starts as "0", but onCreate overwrites it from the arguments, so this default holds only
     * until then.
     */
    private String mCreditsValue = "0";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires an arguments bundle. The value is used as a string: "150", for example, appears
        // as-is in the image text and also fills the description's format placeholder.
        mCreditsValue = getArguments().getString(CREDITS_EXTRA);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_intro_redeem, null);

        mDescriptionTextview = (TextView) view.findViewById(R.id.dialog_intro_main_text);
        mDescriptionTextview.setText(String.format(getResources().getString(R.string.dialog_intro_redeem_description), mCreditsValue));
        mMainCreditsTextView = (TextView) view.findViewById(R.id.main_image_text);
        mMainCreditsTextView.setText(mCreditsValue);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setPositiveButton(getResources().getString(R.string.dialog_earn_credits_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mOnDialogDismissListener.onDialogPositiveButtonPressed(RedeemIntroDialogFragment.class);
            }
        })
                .setNegativeButton(getResources().getString(R.string.dialog_cancel_button_title), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mOnDialogDismissListener.onDialogNegativeButtonPressed(RedeemIntroDialogFragment.class);
                    }
                });

        AlertDialog dialog = builder.create();
        // Shown before getButton because AlertDialog builds its buttons only on show; both
        // recolors below depend on this.
        dialog.show();

        mPositiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        mPositiveBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.topitup_actionbar_red));

        mNegativeBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        mNegativeBtn.setTextColor(ContextCompat.getColor(getActivity(),R.color.topitup_actionbar_red));

        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The parent fragment, not the activity, must implement the listener; a parent of any
        // other type makes the cast throw.
        mOnDialogDismissListener = (OnDialogDismissListener) getParentFragment();
    }

}
