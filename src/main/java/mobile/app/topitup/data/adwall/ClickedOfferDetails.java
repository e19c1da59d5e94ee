/*
 * Carries one clicked offer as five mutable strings with no checks. Each field starts null and
 * each getter returns whatever its setter last stored, so a value read before it is set comes back
 * null.
 */
package mobile.app.topitup.data.adwall;

/**
 * An offer the user followed to the store: app, click, referrer, device and click date (ISO form).
 */
public class ClickedOfferDetails {
    private String mAppid;
    private String mClickid;
    private String mReferrer;
    private String mDeviceid;
    /**
     * Kept as text, not parsed, so any format passes through unchanged.
     */
    private String mClickdate;

    public String getmAppid() {
        return mAppid;
    }

    public void setmAppid(String appid) {
        mAppid = appid;
    }

    public String getmClickid() {
        return mClickid;
    }

    public void setmClickid(String clickid) {
        mClickid = clickid;
    }

    public String getmReferrer() {
        return mReferrer;
    }

    public void setmReferrer(String referrer) {
        mReferrer = referrer;
    }

    public String getmDeviceid() {
        return mDeviceid;
    }

    public void setmDeviceid(String deviceid) {
        mDeviceid = deviceid;
    }

    public String getmClickdate() {
        return mClickdate;
    }

    public void setmClickdate(String clickdate) {
        mClickdate = clickdate;
    }
}
