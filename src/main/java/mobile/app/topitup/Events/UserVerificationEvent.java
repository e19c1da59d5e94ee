package mobile.app.topitup.Events;

/**
 * Carries a registration or verification step status.
 */
public class UserVerificationEvent {
    private String mStatus;

    public UserVerificationEvent(String status) {
        mStatus = status;
    }

    public String getStatus() {
        return mStatus;
    }
}
