package mobile.app.topitup.Events;

import java.util.ArrayList;

import mobile.app.topitup.data.model.AdwallOffer;

/**
 * Carries the offer wall fetch status and the offers. The list is null when the fetch failed.
 */
public class AdwallAppsEvent {
    private String mStatus;
    private ArrayList<AdwallOffer> mOffers;

    public AdwallAppsEvent(String status, ArrayList<AdwallOffer> offers) {
        mStatus = status;
        mOffers = offers;
    }

    public String getmStatus() {
        return mStatus;
    }

    public ArrayList<AdwallOffer> getmOffers() {
        return mOffers;
    }
}
