/*
 * Runs the SMS code step. It asks the host for an SMS once per fresh creation, shows the stored
 * number in the prompt, and forwards either the typed code or an edit-number request to the host.
 * Replies arrive as UserVerificationEvent statuses and are handled only while the fragment is
 * resumed: SmsSuccess and SmsFailure go to the host, and every other status is ignored. The host
 * context must implement both listener interfaces, because onAttach casts it to each.
 */
package mobile.app.topitup.UI.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import mobile.app.topitup.Events.UserVerificationEvent;
import mobile.app.topitup.R;
import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.listener.RegistrationProgressListener;
import mobile.app.topitup.listener.RequestsProgressListener;

/**
 * SMS verification: asks the server once for a code by SMS when the step opens, and sends the
 * code the user types. A right code completes the registration, a wrong one shows the failure
 * step.
 */
public class RegistrationSMSFragment extends Fragment implements View.OnClickListener {

    private EventBus mEventBus = EventBus.getDefault();
    private RegistrationProgressListener mRegistrationListener;
    private RequestsProgressListener mRequestsListener;
    private EditText mCodeEditText;

    @SuppressWarnings("unused")
    public void onEvent(UserVerificationEvent event) {
        // Status strings are matched exactly. Statuses belonging to other registration steps fall
        // to default here.
        switch (event.getStatus()) {
            case "SmsSuccess":
                mRegistrationListener.onRegistrationComplete();
                break;
            case "SmsFailure":
                mRegistrationListener.onMessageFail();
                break;
            default:
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mRegistrationListener = (RegistrationProgressListener) context;
        mRequestsListener = (RequestsProgressListener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One code per opening of this step, not one per resume.
        if (savedInstanceState == null) {
            // onAttach runs before onCreate, so the listener is already set. After a rotation or a
            // process restore, savedInstanceState is non-null and no second code is requested.
            mRequestsListener.onRegistrationSMSRequest();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_registration_sms, container, false);

        TextView promptText = (TextView) view.findViewById(R.id.registration_sms_prompt_text);
        String msisdn = PreferencesManager.getInstance(getActivity()).getUserMsisdn();
        // A leading "00" is removed and "+" is put in front, so "0044712345678" shows as
        // "+44712345678" and "44712345678" becomes "+44712345678". An unset number reads as ""
        // from PreferencesManager and shows as a bare "+".
        promptText.setText(getString(R.string.registration_sms_prompt,
                msisdn == null ? "" : "+" + msisdn.replaceFirst("^00", "")));

        mCodeEditText = (EditText) view.findViewById(R.id.registration_sms_code_edit);
        Button sendButton = (Button) view.findViewById(R.id.registration_sms_send_btn);
        sendButton.setOnClickListener(this);
        Button editNumberButton = (Button) view.findViewById(R.id.registration_sms_edit_number_btn);
        editNumberButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mEventBus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mEventBus.unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.registration_sms_send_btn:
                // Surrounding spaces are dropped, so " 1234 " is sent as "1234". Input made only
                // of spaces becomes empty and gets the field error instead of a request.
                String code = mCodeEditText.getText().toString().trim();
                if (code.isEmpty()) {
                    mCodeEditText.setError(getString(R.string.registration_sms_code_empty));
                } else {
                    mRequestsListener.onValidationSMSRequest(code);
                }
                break;
            case R.id.registration_sms_edit_number_btn:
                // The host decides where this leads; nothing is sent to the server from this
                // branch.
                mRegistrationListener.onPhoneNumberEdit();
                break;
            default:
                break;
        }
    }
}
