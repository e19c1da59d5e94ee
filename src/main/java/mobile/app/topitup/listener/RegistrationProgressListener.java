package mobile.app.topitup.listener;

/**
 * The steps of the registration flow, implemented by the registration screen.
 */
public interface RegistrationProgressListener {
    void onRegistrationInit();

    void onRegistrationCredentialsEntered();

    void onRegistrationFlowStartRequest();

    void onUserAlreadyRegistered();

    void onFlashCallFailed();

    void onPhoneNumberEdit();

    void onMessageFail();

    void onMessageRetry();

    void onRegistrationComplete();

    void onRegistrationFinished();
}
