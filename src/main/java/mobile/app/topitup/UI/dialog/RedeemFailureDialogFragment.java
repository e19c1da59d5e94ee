/*
 * Shows a single-button failure dialog for one of two cases, chosen by the DIALOG_EXTRA argument.
 * REDEEM_FAILURE shows the redeem title and description and hides the lower text. CONVERTION_ERROR
 * shows the conversion title and description and makes the lower text visible. The OK press goes
 * to the parent fragment rather than the activity, so the dialog must be shown from a fragment
 * that implements OnDialogDismissListener.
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

public class RedeemFailureDialogFragment extends DialogFragment {
    public static final String DIALOG_TAG = "RedeemFailureDialogFragment";

    /**
     * Argument key whose value must be REDEEM_FAILURE or CONVERTION_ERROR.
     */
    public static final String DIALOG_EXTRA = "RedeemDialogExtra";
    public static final String CONVERTION_ERROR = "ConvertionError";
    public static final String REDEEM_FAILURE = "RedeemFailure";

    private Button mPositiveBtn;
    private TextView mTitle;
    private TextView mDescription;
    private TextView mDescriptionBelow;
    private OnDialogDismissListener mOnDialogDismissListener;
    private String mExtra;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires an arguments bundle. The extra is read once here and used later when the dialog
        // is built.
        mExtra = getArguments().getString(DIALOG_EXTRA);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_failure_redeem, null);
        mTitle = (TextView) view.findViewById(R.id.dialog_failure_title);
        mDescription = (TextView) view.findViewById(R.id.dialog_failure_description);
        mDescriptionBelow = (TextView) view.findViewById(R.id.dialog_failure_description_below);

        // A switch on a String throws NullPointerException when the extra is missing. Any other
        // unknown value matches no case and leaves the layout's own texts in place.
        switch (mExtra) {
            case REDEEM_FAILURE:
                mTitle.setText(getResources().getString(R.string.dialog_failure_redeem_title));
                mDescription.setText(getResources().getString(R.string.dialog_failure_redeem_description));
                // Hidden explicitly so that only the conversion case shows the third text.
                mDescriptionBelow.setVisibility(View.GONE);
                break;
            case CONVERTION_ERROR:
                mTitle.setText(getResources().getString(R.string.dialog_failure_redeem_conert_title));
                mDescription.setText(getResources().getString(R.string.dialog_failure_redeem_convert_description));
                mDescriptionBelow.setVisibility(View.VISIBLE);
                mDescriptionBelow.setText(getResources().getString(R.string.dialog_failure_redeem_convert_description_below));
                break;

        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setPositiveButton(getResources().getString(R.string.dialog_ok_button_title), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                mOnDialogDismissListener.onDialogPositiveButtonPressed(RedeemFailureDialogFragment.class);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        mPositiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        mPositiveBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.topitup_actionbar_red));
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener comes from getParentFragment. This dialog must therefore be shown through a
        // parent fragment's child fragment manager, and that fragment must implement the listener.
        mOnDialogDismissListener = (OnDialogDismissListener) getParentFragment() ;
    }

}
