package mobile.app.topitup.Events;

import java.util.ArrayList;

import mobile.app.topitup.data.model.Retention;

/**
 * Carries the loyalty rewards fetch status and the apps. The list is null when the fetch failed.
 */
public class RetentionEvent {
    private String mStatus;
    private ArrayList<Retention> mRetentions;

    public RetentionEvent(String status, ArrayList<Retention> retentions) {
        mStatus = status;
        mRetentions = retentions;
    }

    public String getStatus() {
        return mStatus;
    }

    public ArrayList<Retention> getmRetentions() {
        return mRetentions;
    }
}
