package mobile.app.topitup.UI.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import mobile.app.topitup.R;

/**
 * Notice that the offer wall shows when a clicked offer leads to no store page. Its OK button only
 * closes it: the host's dialog listener opens the usage access settings, which this notice is not
 * about.
 */
public class OfferNotAvailableDialogFragment extends DialogFragment {

    public static final String DIALOG_TAG = "OfferNotAvailableDialog";

    private Button mPositiveBtn;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_offer_not_available, null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setPositiveButton(getResources().getString(R.string.dialog_ok_button_title), null);

        AlertDialog dialog = builder.create();
        // show() must come first because getButton returns null until the dialog is shown.
        dialog.show();

        mPositiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        mPositiveBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.topitup_actionbar_red));
        return dialog;
    }
}
