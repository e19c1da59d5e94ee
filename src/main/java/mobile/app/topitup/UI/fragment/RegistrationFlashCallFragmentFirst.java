package mobile.app.topitup.UI.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import mobile.app.topitup.Events.UserVerificationEvent;
import mobile.app.topitup.R;
import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.listener.RegistrationProgressListener;

/**
 * First registration step: the phone number. It is stored as the msisdn in the 00 international
 * form, with whether its SIM card is in this phone (flash call) or not (SMS), and the
 * authentication request goes out. The answer decides the next step: already registered, or the
 * verification flow.
 */
public class RegistrationFlashCallFragmentFirst extends Fragment implements View.OnClickListener {

    private EventBus mEventBus = EventBus.getDefault();
    private RegistrationProgressListener mRegistrationListener;
    private PreferencesManager mPreferencesManager;

    private EditText mPhoneEditText;
    private CheckBox mSimCheckBox;
    private TextView mStatusText;

    /**
     * Statuses posted by RequestsHandlingService for the authentication request. A flash call that
     * fails at once can also arrive here, before the next step is on screen.
     */
    @SuppressWarnings("unused")
    public void onEvent(UserVerificationEvent event) {
        switch (event.getStatus()) {
            case "UserAlreadyRegistered":
                mRegistrationListener.onUserAlreadyRegistered();
                break;
            case "StartUserRegistration":
                mRegistrationListener.onRegistrationFlowStartRequest();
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
        mRegistrationListener = (RegistrationProgressListener) context;
        mPreferencesManager = PreferencesManager.getInstance(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_registration_flashcall_first, container, false);

        mPhoneEditText = (EditText) view.findViewById(R.id.registration_phone_edit);
        mSimCheckBox = (CheckBox) view.findViewById(R.id.registration_sim_checkbox);
        mStatusText = (TextView) view.findViewById(R.id.registration_first_status_text);
        Button continueButton = (Button) view.findViewById(R.id.registration_continue_btn);
        continueButton.setOnClickListener(this);

        // When the number is edited, the stored one is shown again.
        String msisdn = mPreferencesManager.getUserMsisdn();
        if (msisdn != null && !msisdn.isEmpty()) {
            mPhoneEditText.setText("+" + msisdn.replaceFirst("^00", ""));
        }

        TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        mSimCheckBox.setChecked(telephonyManager != null
                && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY);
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
        // Digits only, then the 00 international prefix: "+44 7700 900123", "447700900123" and
        // "00447700900123" all become "00447700900123".
        String digits = mPhoneEditText.getText().toString().replaceAll("[^0-9]", "");
        if (digits.isEmpty()) {
            mPhoneEditText.setError(getString(R.string.registration_phone_empty));
            return;
        }
        String msisdn = digits.startsWith("00") ? digits : "00" + digits;

        mPreferencesManager.setUserMsisdn(msisdn);
        mPreferencesManager.setSimCardEnabled(mSimCheckBox.isChecked());
        mStatusText.setText(R.string.registration_checking_number);

        mRegistrationListener.onRegistrationCredentialsEntered();
    }
}
