package mobile.app.topitup.Events;

import java.util.ArrayList;

import mobile.app.topitup.data.model.MultilevelData;

/**
 * Carries a status with either the level data or a message (the referrer of an invitation).
 * Subscribers switch on the status, so it is never null.
 */
public class MultilevelEvent {
    private String mStatus;
    private String mMessage;
    private ArrayList<MultilevelData> mMultilevelData;

    public MultilevelEvent(String status, ArrayList<MultilevelData> multilevelData) {
        mStatus = status;
        mMultilevelData = multilevelData;
    }

    /**
     * The message comes first: the service builds this form as (referrer, "InvitationFetchSucceded").
     */
    public MultilevelEvent(String message, String status) {
        mMessage = message;
        mStatus = status;
    }

    public String getmStatus() {
        return mStatus;
    }

    public ArrayList<MultilevelData> getmMultilevelData() {
        return mMultilevelData;
    }

    public String getmMessage() {
        return mMessage;
    }
}
