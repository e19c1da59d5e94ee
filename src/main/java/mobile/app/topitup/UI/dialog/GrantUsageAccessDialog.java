/*
 * Explains that usage access must be granted, offers OK and cancel buttons, and forwards the press
 * to the hosting activity through OnDialogDismissListener with this class as the sender. The
 * message is a string resource formatted with the app name and then rendered as HTML. Both buttons
 * are recolored once the dialog is shown.
 */
package mobile.app.topitup.UI.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import mobile.app.topitup.R;
import mobile.app.topitup.listener.OnDialogDismissListener;

public class GrantUsageAccessDialog extends DialogFragment {

    /**
     * The tag string differs from the class name, so code that looks this dialog up by tag must
     * use this constant.
     */
    public static final String DIALOG_TAG = "UsageStatisticsConfirmDialog";
    private TextView mTextView;
    private Button mPositiveBtn;
    private Button mNegativeBtn;
    private OnDialogDismissListener mOnDialogDismissListener;


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_grant_usage_access_topitapp, null);

        mTextView = (TextView) view.findViewById(R.id.dialog_grant_access_text);
        // The app name fills the format placeholder first. Html.fromHtml then turns the resource's
        // markup into styled spans, so the text resource must stay valid for both steps.
        Spanned messageSpan = Html.fromHtml(String.format(getActivity().getResources().getString(R.string.dialog_grant_access_text), getActivity().getResources().getString(R.string.app_name)));
        mTextView.setText(messageSpan);

        final android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setPositiveButton(getResources().getString(R.string.dialog_ok_button_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mOnDialogDismissListener.onDialogPositiveButtonPressed(GrantUsageAccessDialog.class);
            }
        })
                .setNegativeButton(getResources().getString(R.string.dialog_cancel_button_title), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mOnDialogDismissListener.onDialogNegativeButtonPressed(GrantUsageAccessDialog.class);
                    }
                });

        AlertDialog dialog = builder.create();
        // Called here because the buttons exist only after show, and getButton needs them for the
        // recolor.
        dialog.show();

        mPositiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        mPositiveBtn.setTextColor(getResources().getColor(R.color.topitup_actionbar_red));

        mNegativeBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        mNegativeBtn.setTextColor(getResources().getColor(R.color.topitup_actionbar_red));
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException unless the host activity implements the listener.
        mOnDialogDismissListener = (OnDialogDismissListener) activity;
    }

}
