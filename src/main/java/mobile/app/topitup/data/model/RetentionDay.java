package mobile.app.topitup.data.model;

/**
 * One reward day of a loyalty app; mDay is its zero-based position.
 */
public class RetentionDay {
    public String mCredits;
    public int mDay;
    public boolean mConsumed;
    public String mDate;
}
