package mobile.app.topitup.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The main screen's tab strip, on com.astuetz's PagerSlidingTabStrip (its first child is the
 * LinearLayout of tab TextViews).
 */
public class PagerSlidingTabStrip extends com.astuetz.PagerSlidingTabStrip {

    public PagerSlidingTabStrip(Context context) {
        super(context);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
