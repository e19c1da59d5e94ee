/*
 * Drives the flash-call waiting screen from status strings posted on the EventBus, turning each
 * into a status text change or a call on the hosting activity. The host must implement both
 * RegistrationProgressListener and RequestsProgressListener, since onAttach casts the same context
 * to each. Events reach this fragment only between onResume and onPause, so statuses posted while
 * it is paused are not seen here.
 */
package mobile.app.topitup.UI.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import mobile.app.topitup.Events.UserVerificationEvent;
import mobile.app.topitup.R;
import mobile.app.topitup.listener.RegistrationProgressListener;
import mobile.app.topitup.listener.RequestsProgressListener;

/**
 * Second registration step: waits for the flash call that RegistrationActivity requested. A
 * verified call authenticates the device again, which answers UserAlreadyRegistered with the
 * token; a failed call moves on to SMS verification.
 */
public class RegistrationFlashCallFragmentSecond extends Fragment {

    private EventBus mEventBus = EventBus.getDefault();
    private RegistrationProgressListener mRegistrationListener;
    private RequestsProgressListener mRequestsListener;
    private TextView mStatusText;

    /**
     * EventBus finds this handler by its onEvent name. Status strings are matched exactly, and any
     * status not listed, such as an SMS status, falls to default and is ignored.
     */
    @SuppressWarnings("unused")
    public void onEvent(UserVerificationEvent event) {
        switch (event.getStatus()) {
            case "FlashCallPending":
                mStatusText.setText(R.string.registration_flashcall_pending);
                break;
            case "FlashCallSuccess":
                mRequestsListener.onAuthenticationRequestSent();
                break;
            case "UserAlreadyRegistered":
                mRegistrationListener.onUserAlreadyRegistered();
                break;
            case "FlashCallFailure":
                mRegistrationListener.onFlashCallFailed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host lacking either interface throws ClassCastException here, when the fragment
        // attaches rather than on the first event.
        mRegistrationListener = (RegistrationProgressListener) context;
        mRequestsListener = (RequestsProgressListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_registration_flashcall_second, container, false);
        mStatusText = (TextView) view.findViewById(R.id.registration_flashcall_status_text);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause. EventBus rejects a second register of the same
        // subscriber, so the two calls must stay balanced.
        mEventBus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mEventBus.unregister(this);
    }
}
