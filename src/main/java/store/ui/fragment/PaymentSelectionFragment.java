/*
 * First store step, offering Google Wallet and other payment methods as radio options. Each option
 * is shown only when the application has products or a non-empty other-payments path, and the
 * divider hides when either is missing. Checking a radio stores that method's enum name. Continue
 * then shows a prompt if nothing was chosen, pushes ProductSelectionFragment through the parent
 * StoreFragment, or opens the external payments URL. The parent must be a StoreFragment that
 * implements both listener interfaces.
 */
package store.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.ArrayList;

import mobile.app.topitup.R;
import mobile.app.topitup.application.TopitupApplication;

import store.data.Payment;
import store.data.Product;
import store.listener.BillingAuthListener;
import store.listener.PaymentProceessListener;

public class PaymentSelectionFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {

    private RadioGroup mRadioGroup;
    private RadioButton mGoogleWalletRadioBtn;
    private RadioButton mOtherMethodsRadioBtn;
    private Button mContinueBtn;
    private BillingAuthListener mBillingAuthListener;
    // reference members
    private PaymentProceessListener mPaymentProcessListener;

    // others members
    private String mPaymentMethod = "";

    private LinearLayout mGoogleWalletLabelLayout;
    private LinearLayout mOtherMethodsLabelLayout;
    private View mDivider;


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mView = inflater.inflate(R.layout.fragment_payment_selection, container, false);
        mRadioGroup = (RadioGroup) mView.findViewById(R.id.fragment_payment_selection_radiogroup);
        mGoogleWalletRadioBtn = (RadioButton) mView.findViewById(R.id.fragment_payment_selection_google_wallet_radiobtn);
        mOtherMethodsRadioBtn = (RadioButton) mView.findViewById(R.id.fragment_payment_selection_other_methods_radiobtn);
        mContinueBtn = (Button) mView.findViewById(R.id.fragment_payment_continue_btn);
        mGoogleWalletLabelLayout = (LinearLayout) mView.findViewById(R.id.fragment_payment_selection_google_wallet_label_layout);
        mOtherMethodsLabelLayout = (LinearLayout) mView.findViewById(R.id.fragment_payment_selection_other_methods_label_layout);
        mDivider = mView.findViewById(R.id.fragment_payment_selection_divider);
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRadioGroup.setOnCheckedChangeListener(this);
        mContinueBtn.setOnClickListener(setupOnContinueClickListener());

        // A null product list is treated the same as an empty one and hides the Google Wallet
        // option.
        ArrayList<Product> productArrayList = TopitupApplication.getInstance().getProducts();

        if (productArrayList != null && productArrayList.size() > 0) {
            mGoogleWalletRadioBtn.setVisibility(View.VISIBLE);
            mGoogleWalletLabelLayout.setVisibility(View.VISIBLE);
        } else {
            mGoogleWalletRadioBtn.setVisibility(View.GONE);
            mGoogleWalletLabelLayout.setVisibility(View.GONE);
            // The divider separates the two options, so it is hidden whenever either one is
            // hidden.
            mDivider.setVisibility(View.GONE);
        }

        String urlOtherPayments = TopitupApplication.getInstance().getOtherPaymentsPath();

        // A null path and an empty path both hide the other-methods option.
        if (urlOtherPayments != null && !urlOtherPayments.isEmpty()) {
            mOtherMethodsRadioBtn.setVisibility(View.VISIBLE);
            mOtherMethodsLabelLayout.setVisibility(View.VISIBLE);
        } else {
            mOtherMethodsRadioBtn.setVisibility(View.GONE);
            mOtherMethodsLabelLayout.setVisibility(View.GONE);
            mDivider.setVisibility(View.GONE);
        }

        try {
            // A parent that is not a BillingAuthListener only has the ClassCastException printed,
            // and the field stays null.
            mBillingAuthListener = (BillingAuthListener) getParentFragment();
        } catch (ClassCastException cce) {
            cce.printStackTrace();
        }

        try {
            mPaymentProcessListener = (PaymentProceessListener) getParentFragment();
            // Runs each time this setup runs, so the parent learns that method selection is the
            // current step.
            mPaymentProcessListener.onPaymentStepChanged(Payment.PAYMENT_METHOD_SELECTION);
        } catch (ClassCastException cce) {
            cce.printStackTrace();
        }
    }

    private View.OnClickListener setupOnContinueClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty method means no radio was checked, so the user gets a prompt and
                // nothing else happens.
                if (mPaymentMethod.equals("")) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.fragment_store_selection_prompt), Toast.LENGTH_LONG).show();
                } else {
                    // The stored string is an enum name, so it is compared against the name of
                    // GOOGLE_WALLET.
                    if (mPaymentMethod.equalsIgnoreCase(PaymentMethod.GOOGLE_WALLET.name())) {
                        ProductSelectionFragment fragment = new ProductSelectionFragment();
                        // The parent receives the localized label from resources, not the enum
                        // name.
                        mPaymentProcessListener.onPaymentMehodSelected(getResources().getString(R.string.store_google_wallet));
                        ((StoreFragment)getParentFragment()).replaceFragment(fragment,true);

                    } else {
                        // The path is read again at click time, so a path cleared since setup
                        // opens nothing.
                        String urlOtherPayments = TopitupApplication.getInstance().getOtherPaymentsPath();
                        if(urlOtherPayments != null && !urlOtherPayments.isEmpty()){
                            String url = "https://payments.example/" +urlOtherPayments;
                            Uri uri = Uri.parse(url);
                            // ACTION_VIEW passes the https URI to whatever app handles it, outside
                            // this app.
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }

                    }
                }
            }
        };
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Checked ids not listed here leave the previous method unchanged.
        switch (checkedId) {
            case R.id.fragment_payment_selection_google_wallet_radiobtn:
                mPaymentMethod = PaymentMethod.GOOGLE_WALLET.name();
                break;

            case R.id.fragment_payment_selection_other_methods_radiobtn:
                mPaymentMethod = PaymentMethod.OTHER_METHODS.name();
                break;
        }
    }

    /**
     * Enum names serve as the string values stored in mPaymentMethod.
     */
    private enum PaymentMethod {
        GOOGLE_WALLET,
        OTHER_METHODS
    }
}
