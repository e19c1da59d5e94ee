package mobile.app.topitup.listener;

/**
 * The verification requests sent during registration, implemented by the registration screen.
 */
public interface RequestsProgressListener {
    void onAuthenticationRequestSent();

    void onFlashCallRequestSent();

    void onValidationFlashCallRequest(String cli);

    void onRegistrationSMSRequest();

    void onValidationSMSRequest(String pinCode);
}
