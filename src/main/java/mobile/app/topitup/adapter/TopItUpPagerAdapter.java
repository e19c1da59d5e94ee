/*
 * Backs a four-tab pager with the offer wall, offer list, store and activity pages. Pages 0, 1 and
 * 3 are created once and cached in fields, while page 2 builds a new store fragment on each
 * getItem call and replaces the cached reference. Tab titles come from a string array, with the
 * store title inserted when the array is shorter than the page count. The store fragment reference
 * is also used to report its back stack, pop it, and forward activity results to it.
 */
package mobile.app.topitup.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import mobile.app.topitup.R;
import mobile.app.topitup.UI.fragment.TopupActivityPageFragment;
import mobile.app.topitup.UI.fragment.TopupOfferListPageFragment;
import mobile.app.topitup.UI.fragment.TopupOfferwallAppsFragment;

import store.ui.fragment.StoreFragment;

public class TopItUpPagerAdapter extends FragmentPagerAdapter {

    /**
     * Fixed number of pages; getPageTitle compares the titles array against this value.
     */
    final int PAGE_COUNT = 4;
    private String tabTitles[] = null;

    private TopupOfferwallAppsFragment mTopupOfferwallAppsFragment;
    private TopupActivityPageFragment mTopupActivityPageFragment;
    private TopupOfferListPageFragment mTopupOfferListPageFragment;
    private StoreFragment mStoreFragment;
    private Context mContext;


    public TopItUpPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
        tabTitles = mContext.getResources().getStringArray(R.array.tabs);

    }

    /**
     * Positions outside 0 to 3 fall into the default branch and return the offer wall page, the
     * same as position 0.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                if (mTopupOfferwallAppsFragment == null) {
                    mTopupOfferwallAppsFragment = TopupOfferwallAppsFragment.newInstance();
                    fragment = mTopupOfferwallAppsFragment;
                } else {
                    fragment = mTopupOfferwallAppsFragment;
                }
                break;
            case 1:
                if (mTopupOfferListPageFragment == null) {
                    mTopupOfferListPageFragment = TopupOfferListPageFragment.newInstance();
                    fragment = mTopupOfferListPageFragment;
                } else {
                    fragment = mTopupOfferListPageFragment;
                }
                break;

            // Unlike the other pages, this always creates a fresh instance, so mStoreFragment
            // points to the most recently created store page.
            case 2:
                //store
                mStoreFragment = new StoreFragment();
                fragment = mStoreFragment;
                break;
            case 3:
                if (mTopupActivityPageFragment == null) {
                    mTopupActivityPageFragment = TopupActivityPageFragment.newInstance();
                    fragment = mTopupActivityPageFragment;
                } else {
                    fragment = mTopupActivityPageFragment;
                }
                break;
            default:
                if (mTopupOfferwallAppsFragment == null) {
                    mTopupOfferwallAppsFragment = TopupOfferwallAppsFragment.newInstance();
                    fragment = mTopupOfferwallAppsFragment;
                } else {
                    fragment = mTopupOfferwallAppsFragment;
                }
                break;

        }

        return fragment;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    /**
     * Example with three titles: positions 0 and 1 use entries 0 and 1, position 2 uses the store
     * title resource, and position 3 uses entry 2. With four or more titles each position indexes
     * the array directly.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        CharSequence mPageTitle;
        if (tabTitles.length < PAGE_COUNT) {
            if (position == 2) {
                mPageTitle = mContext.getResources().getString(R.string.fragment_store_title);
            } else if (position == 3) {
                mPageTitle = tabTitles[position - 1];
            } else {
                mPageTitle = tabTitles[position];
            }
        } else {
            mPageTitle = tabTitles[position];
        }
        return mPageTitle;
    }

    /**
     * Creates the offer wall fragment only if none is cached; the returned fragment is not used
     * here.
     */
    public void reInitAdWall() {
        getItem(0);
    }

    /**
     * Returning POSITION_NONE tells the pager that no page keeps its position, so each data set
     * change makes it remove and re-instantiate every page.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Returns 0 while the store page has not been created yet.
     */
    public int getStoreBackStack() {
        if (mStoreFragment != null)
            return mStoreFragment.getBackStackCounter();
        else
            return 0;

    }

    /**
     * Requires that the store page was created first, since mStoreFragment is dereferenced without
     * a check.
     */
    public void popStoreFragment() {
        mStoreFragment.popFragmentChild();
    }

    /**
     * Results are forwarded only when the store fragment exists and is attached; otherwise they
     * are ignored.
     */
    public void delegateActivityResult(int requestCode, int resultCode,
                                       Intent data) {
        if (mStoreFragment != null && mStoreFragment.isAdded()) {
            mStoreFragment.handleIabResult(requestCode, resultCode, data);
        }
    }

}
