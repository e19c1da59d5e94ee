package mobile.app.topitup.data.model;

import java.util.ArrayList;

/**
 * An app whose loyalty rewards can be claimed, with its reward days.
 */
public class Retention {
    public String mPkgId;
    public String mClickId;
    public String mTitle;
    public String mMinimobId;
    public long mAvailableat;
    public ArrayList<RetentionDay> mRetentionDays;
}
