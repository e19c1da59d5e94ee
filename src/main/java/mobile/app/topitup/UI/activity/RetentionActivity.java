/*
 * The list is filled from RetentionEvent. onServiceInitiated asks RequestsHandlingService for the
 * apps, and onResume asks again when the service is already bound; each succeeded event replaces
 * the adapter's contents. Whether an app can be claimed is worked out from the model each time a
 * row is drawn, so a refetch after a claim redraws both the days and the button. The activity
 * stays on the event bus from onCreate to onDestroy.
 */
package mobile.app.topitup.UI.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import mobile.app.topitup.Events.RetentionEvent;
import mobile.app.topitup.R;
import mobile.app.topitup.UI.activity.base.TopitappBaseActivity;
import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.data.model.Retention;
import mobile.app.topitup.data.model.RetentionDay;
import mobile.app.topitup.utils.DateUtils;

/**
 * Loyalty rewards: one row per app with its reward days. The first unclaimed day of an app can be
 * claimed once the app's available_at time has come; claiming reports the click to the ad server
 * and opens the app (or its store page when it is not installed).
 */
public class RetentionActivity extends TopitappBaseActivity {

    private EventBus mEventBus = EventBus.getDefault();
    private TextView mStatusText;
    private RetentionAdapter mAdapter;

    @SuppressWarnings("unused")
    public void onEvent(RetentionEvent event) {
        switch (event.getStatus()) {
            case "RetentionFetchSucceded":
                ArrayList<Retention> retentions = event.getmRetentions();
                // The adapter is cleared before adding, so a refetch replaces the rows instead of
                // appending to them; a null list leaves the screen empty.
                mAdapter.clear();
                if (retentions != null) {
                    mAdapter.addAll(retentions);
                }
                // This is judged after the add, so a null list and an empty list both show the
                // empty text.
                mStatusText.setText(mAdapter.isEmpty() ? R.string.retention_empty : R.string.retention_loaded);
                break;
            case "RetentionFetchFailed":
                mStatusText.setText(R.string.retention_failed);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retention);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.topitup_status_bar_red));
        }

        assert getSupportActionBar() != null;
        getSupportActionBar().setTitle(R.string.retention_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mStatusText = (TextView) findViewById(R.id.retention_status_text);
        mAdapter = new RetentionAdapter();
        ((ListView) findViewById(R.id.retention_list)).setAdapter(mAdapter);

        // The activity stays registered until onDestroy, so results that arrive while another app
        // is in front still update the list.
        mEventBus.register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from a claimed app shows the day as claimed.
        if (mService != null) {
            // On the first resume mService is still null if the bind has not completed; in that
            // case onServiceInitiated makes the first fetch.
            mService.getRetentionApps();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mEventBus.unregister(this);
    }

    @Override
    protected void onServiceInitiated() {
        mService.getRetentionApps();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first day not yet consumed, or null when every day is claimed.
     */
    private static RetentionDay getNextDay(Retention retention) {
        if (retention.mRetentionDays != null) {
            for (RetentionDay day : retention.mRetentionDays) {
                if (!day.mConsumed) {
                    return day;
                }
            }
        }
        return null;
    }

    private static boolean isClaimable(Retention retention) {
        // Two things must hold: a day is still unclaimed, and the available_at time, compared in
        // epoch milliseconds, is not in the future. With mAvailableat 1000 and the clock at 2000
        // the app is claimable; with the clock at 500 it is not.
        return getNextDay(retention) != null && retention.mAvailableat <= System.currentTimeMillis();
    }

    private void claim(Retention retention) {
        // The claim is posted before the app is opened, so it is sent whether or not a launch
        // intent or a store app exists.
        mService.postRetentionApp(retention.mClickId);
        // The claim changes the credits: the main screen fetches them and the history on return.
        PreferencesManager.getInstance(this).setShouldUpdateTransactionHistory(true);

        // This is null when the package is not installed, which switches to the market: URI of its
        // store page.
        Intent intent = getPackageManager().getLaunchIntentForPackage(retention.mPkgId);
        try {
            if (intent == null) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + retention.mPkgId));
            }
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + retention.mPkgId)));
        }
    }

    /**
     * Builds one line per day in list order, joined by newlines: consumed days, the next day when
     * it can be claimed, and any other day with its date. mDay is shown plus one, so a day with
     * mDay 0 reads as day 1.
     */
    private String describeDays(Retention retention) {
        StringBuilder text = new StringBuilder();
        RetentionDay nextDay = getNextDay(retention);
        if (retention.mRetentionDays != null) {
            for (RetentionDay day : retention.mRetentionDays) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                if (day.mConsumed) {
                    text.append(getString(R.string.retention_day_consumed, day.mDay + 1, day.mCredits));
                } else if (day == nextDay && isClaimable(retention)) {
                    text.append(getString(R.string.retention_day_available, day.mDay + 1, day.mCredits));
                } else {
                    text.append(getString(R.string.retention_day_later, day.mDay + 1, day.mCredits,
                            DateUtils.getTimestampChatHistory(DateUtils.getMillsFromTimeStamp(day.mDate))));
                }
            }
        }
        return text.toString();
    }

    private class RetentionAdapter extends ArrayAdapter<Retention> {

        RetentionAdapter() {
            super(RetentionActivity.this, R.layout.row_retention_app, new ArrayList<Retention>());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every view in the row is set again here, the listener
            // included, to drop the previous app's state.
            View row = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.row_retention_app, parent, false);
            final Retention retention = getItem(position);

            ((TextView) row.findViewById(R.id.retention_app_title)).setText(retention.mTitle);
            ((TextView) row.findViewById(R.id.retention_app_days)).setText(describeDays(retention));

            Button claimButton = (Button) row.findViewById(R.id.retention_app_claim_btn);
            // The button is disabled while the service is unbound because claim() calls mService.
            claimButton.setEnabled(isClaimable(retention) && mService != null);
            claimButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button is disabled at once so a second tap cannot post the claim again;
                    // the row is redrawn from fresh data on the refetch in onResume.
                    v.setEnabled(false);
                    claim(retention);
                }
            });
            return row;
        }
    }
}
