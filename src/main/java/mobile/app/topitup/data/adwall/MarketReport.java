package mobile.app.topitup.data.adwall;

/**
 * What is reported for an offer click: its click id, the store URL it ended at and how long the
 * redirects took, in milliseconds.
 */
public class MarketReport {
    private String mClickId;
    private String mMarketURL;
    private long mTotalTime;

    public MarketReport(String clickId, String marketURL, long totalTime) {
        mClickId = clickId;
        mMarketURL = marketURL;
        mTotalTime = totalTime;
    }

    public String getClickId() {
        return mClickId;
    }

    public String getMarketURL() {
        return mMarketURL;
    }

    public long getTotalTime() {
        return mTotalTime;
    }
}
