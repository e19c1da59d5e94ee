package mobile.app.topitup.Events;

import java.util.ArrayList;

import mobile.app.topitup.data.model.TopUpOffer;

/**
 * Carries a top-up status and, for the operator fetch, the offers. The list may be null.
 */
public class TopUpOffersEvent {
    private String mStatus;
    private ArrayList<TopUpOffer> mOffers;

    public TopUpOffersEvent(String status, ArrayList<TopUpOffer> offers) {
        mStatus = status;
        mOffers = offers;
    }

    public String getStatus() {
        return mStatus;
    }

    public ArrayList<TopUpOffer> getmOffers() {
        return mOffers;
    }
}
