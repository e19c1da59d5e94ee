package mobile.app.topitup.data.model;

/**
 * A top-up a carrier offers, and the credits it costs.
 */
public class TopUpOffer {
    public String id;
    public String carrier;
    public String countryCode;
    public String value;
    public String currency;
    public int credits;
}
