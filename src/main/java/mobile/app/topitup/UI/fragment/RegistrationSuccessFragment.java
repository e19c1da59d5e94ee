/*
 * Shows the success layout and turns a tap on its continue button into onRegistrationFinished on
 * the host. The fragment keeps no state besides the listener reference.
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
 * The registration is complete. RegistrationActivity opens the main screen after a short delay;
 * the button opens it at once.
 */
public class RegistrationSuccessFragment extends Fragment {

    private RegistrationProgressListener mRegistrationListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement RegistrationProgressListener; otherwise this cast throws
        // ClassCastException when the fragment attaches.
        mRegistrationListener = (RegistrationProgressListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_registration_success, container, false);
        view.findViewById(R.id.registration_success_continue_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the listener set in onAttach. onAttach precedes onCreateView, so the
                // listener is set whenever this button exists.
                mRegistrationListener.onRegistrationFinished();
            }
        });
        return view;
    }
}
