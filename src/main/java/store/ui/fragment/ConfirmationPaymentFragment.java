/*
 * Final store step, showing a status message with retry and close buttons. After its views exist,
 * it casts the parent fragment to PaymentProceessListener and reports CONFIRMATION. On detach it
 * reports PAYMENT. Close tells the parent the process is complete. The parent fills in the result
 * through refreshOnSuccess or refreshOnFailure, which need onCreateView to have run so that
 * mStatusTextView exists.
 */
package store.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import mobile.app.topitup.R;

import store.data.Payment;
import store.listener.PaymentProceessListener;

public class ConfirmationPaymentFragment extends Fragment {

    private TextView mStatusTextView;
    private ImageView mStatusImgView;
    private Button mRetryBtn;
    private Button mCloseBtn;
    private PaymentProceessListener mPaymentProcessListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_confirmation, container, false);

        mStatusTextView = (TextView) mView.findViewById(R.id.fragment_confirmation_status_txtview);
        mStatusImgView = (ImageView) mView.findViewById(R.id.fragment_confirmation_status_imgview);
        mRetryBtn = (Button) mView.findViewById(R.id.fragment_confirmation_retry_btn);
        mCloseBtn = (Button) mView.findViewById(R.id.fragment_confirmation_close_btn);
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Click listeners are attached here because the buttons were found in onCreateView, which
        // runs earlier.
        mRetryBtn.setOnClickListener(setupOnRetryClickListener());
        mCloseBtn.setOnClickListener(setupOnCloseClickListener());

        try {
            // The parent fragment must implement PaymentProceessListener; if it does not, the
            // exception is only printed and the field stays null, and onDetach and the close
            // button both use it.
            mPaymentProcessListener = (PaymentProceessListener) getParentFragment();
            mPaymentProcessListener.onPaymentStepChanged(Payment.CONFIRMATION);
        } catch (ClassCastException cce) {
            cce.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Leaving this screen tells the parent the flow is back at the PAYMENT step.
        mPaymentProcessListener.onPaymentStepChanged(Payment.PAYMENT);
    }

    private View.OnClickListener setupOnCloseClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPaymentProcessListener.onPaymentProcessHasCompleted();
            }
        };
    }

    private View.OnClickListener setupOnRetryClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        };
    }

    public void refreshOnSuccess(String value, String credits) {
        // The string is parsed as HTML so that the format resource can carry markup; value fills
        // the first placeholder and credits the second.
        mStatusTextView.setText(Html.fromHtml(String.format(getString(R.string.fragment_confirmation_success), value, credits)));
    }

    public void refreshOnFailure() {
        // The failure text is shown as plain text with no HTML parsing.
        String message = getString(R.string.fragment_confirmation_failure);
        mStatusTextView.setText(message);
    }
}
