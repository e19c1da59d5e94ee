package mobile.app.topitup.listener;

/**
 * Answers of a GCM registration, called on the main thread.
 */
public interface OnGcmRegisteredListener {
    void OnGcmRegistered(String registrationId);

    void OnGcmRegistrationError(Exception exception);
}
