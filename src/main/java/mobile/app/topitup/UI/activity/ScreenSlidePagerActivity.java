/*
 * The ViewPager shows one inflated page per entry of the title and text arrays, and the button's
 * label follows the current page through the page-change listener. A tap advances one page until
 * the last. There the splash flag is stored, RegistrationActivity starts and this activity
 * finishes, so Back does not return to the slides.
 */
package mobile.app.topitup.UI.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import mobile.app.topitup.R;
import mobile.app.topitup.application.PreferencesManager;

/**
 * Welcome slides shown to a first-time user. The button moves to the next slide; on the last one
 * it records the splash as passed and opens the registration.
 */
public class ScreenSlidePagerActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * This array runs parallel to SLIDE_TEXTS: page i uses index i of both. The page count comes
     * from this array, so the two must keep the same length.
     */
    private static final int[] SLIDE_TITLES = {R.string.screen_slide_title_1,
            R.string.screen_slide_title_2, R.string.screen_slide_title_3};
    private static final int[] SLIDE_TEXTS = {R.string.screen_slide_text_1,
            R.string.screen_slide_text_2, R.string.screen_slide_text_3};

    private ViewPager mViewPager;
    private Button mNextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_slide);

        mViewPager = (ViewPager) findViewById(R.id.screen_slide_pager);
        mViewPager.setAdapter(new ScreenSlidePagerAdapter());
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateButton(position);
            }
        });

        mNextButton = (Button) findViewById(R.id.screen_slide_next_btn);
        mNextButton.setOnClickListener(this);
        // The label is set once here because onPageSelected is not called for the page shown at
        // start.
        updateButton(mViewPager.getCurrentItem());
    }

    @Override
    public void onClick(View v) {
        int position = mViewPager.getCurrentItem();
        // With three slides, positions 0 and 1 move on and position 2 finishes the flow.
        if (position < SLIDE_TITLES.length - 1) {
            mViewPager.setCurrentItem(position + 1);
        } else {
            PreferencesManager.getInstance(this).setSplashScreenPassed(true);
            startActivity(new Intent(this, RegistrationActivity.class));
            finish();
        }
    }

    private void updateButton(int position) {
        // This uses the same last-page test as onClick, so the label switches exactly on the page
        // where a tap leaves.
        mNextButton.setText(position < SLIDE_TITLES.length - 1
                ? R.string.screen_slide_next : R.string.screen_slide_start);
    }

    private class ScreenSlidePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return SLIDE_TITLES.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = LayoutInflater.from(ScreenSlidePagerActivity.this)
                    .inflate(R.layout.page_screen_slide, container, false);
            ((TextView) page.findViewById(R.id.screen_slide_title)).setText(SLIDE_TITLES[position]);
            ((TextView) page.findViewById(R.id.screen_slide_text)).setText(SLIDE_TEXTS[position]);
            container.addView(page);
            // The page view itself is the key object, which is why isViewFromObject compares by
            // identity and destroyItem casts it back to a View.
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
