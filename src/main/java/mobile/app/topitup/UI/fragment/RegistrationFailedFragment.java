/*
 * Each button is forwarded to the hosting activity, which decides what a retry or a number edit
 * does; the fragment keeps no state of its own.
 */
package mobile.app.topitup.UI.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mobile.app.topitup.R;
import mobile.app.topitup.listener.RegistrationProgressListener;

/**
 * The SMS code was refused: the user asks for a new code or corrects the phone number.
 */
public class RegistrationFailedFragment extends Fragment implements View.OnClickListener {

    private RegistrationProgressListener mRegistrationListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement RegistrationProgressListener; any other context fails here with
        // a ClassCastException.
        mRegistrationListener = (RegistrationProgressListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_registration_failed, container, false);
        // Both buttons share this fragment as their listener, and onClick tells them apart by view
        // id.
        view.findViewById(R.id.registration_failed_retry_btn).setOnClickListener(this);
        view.findViewById(R.id.registration_failed_edit_number_btn).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.registration_failed_retry_btn:
                mRegistrationListener.onMessageRetry();
                break;
            case R.id.registration_failed_edit_number_btn:
                mRegistrationListener.onPhoneNumberEdit();
                break;
            // No other id can arrive, since only the two buttons have this listener.
            default:
                break;
        }
    }
}
