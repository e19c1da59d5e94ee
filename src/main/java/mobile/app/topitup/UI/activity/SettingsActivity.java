/*
 * Shows two notification switches, saves each toggle to PreferencesManager straight away, and
 * posts the preferences to the server when the screen stops if either saved value differs from its
 * value at resume. onResume loads the saved values into the switches and records them as a
 * baseline in the two mode fields. onCheckedChanged writes every change through to the saved
 * preferences. onStop compares the saved values with that baseline. A launch intent carrying
 * ACTIVATE_REWARD turns the daily rewards switch on exactly as a user tap would.
 */
package mobile.app.topitup.UI.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import mobile.app.topitup.R;
import mobile.app.topitup.UI.activity.base.TopitappBaseActivity;
import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.utils.JsonParser;
import mobile.app.topitup.utils.TopitupUtils;

import org.json.JSONObject;

public class SettingsActivity extends TopitappBaseActivity implements CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "SettingsActivity";
    private static final String ACTIVATE_REWARD = "ACTIVATE_REWARD";
    private PreferencesManager mPreferencesManager;

    private Switch mNotificationSwitch;
    private Switch mDailyRewardsNotificationSwitch;

    /**
     * Baseline values captured in onResume; switchesModeHasChanged compares the saved preferences
     * against them.
     */
    private boolean mNotificationModeOn = false;
    private boolean mDailyNotificationModeOn = false;
    private boolean shouldCheckForSwitchChanges=false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        assert getSupportActionBar() != null;
        getSupportActionBar().setTitle(R.string.activity_settings_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mNotificationSwitch = (Switch) findViewById(R.id.settings_notifications_switch);
        mDailyRewardsNotificationSwitch = (Switch) findViewById(R.id.settings_daily_reward_notification_switch);
        // Listeners are attached before the intent check in onResume, so a switch turned on from
        // the intent goes through onCheckedChanged and is stored like a user toggle.
        mDailyRewardsNotificationSwitch.setOnCheckedChangeListener(this);
        mNotificationSwitch.setOnCheckedChangeListener(this);
        mPreferencesManager = PreferencesManager.getInstance(this);
    }

    @Override
    protected void onResume() {
       super.onResume();
        // setChecked fires onCheckedChanged only when the switch's state actually changes, and
        // that callback saves the same value just read, so the baseline taken next still matches
        // the saved preferences.
        mNotificationSwitch.setChecked(mPreferencesManager.isNotificationEnabled());
        mNotificationModeOn = mNotificationSwitch.isChecked();
        mDailyRewardsNotificationSwitch.setChecked(mPreferencesManager.isDailyRewardsNotificationEnabled());
        mDailyNotificationModeOn = mDailyRewardsNotificationSwitch.isChecked();
        // Turned on from the intent only after the baseline is read, so onStop posts the change.
        // The extra is removed so that a later resume does not turn it on again.
        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            if (intent.getExtras().getBoolean(ACTIVATE_REWARD)){
                intent.removeExtra(ACTIVATE_REWARD);
                EnableDailyRewardsNotificationSwitchFromIntent();
            }
        }
    }

    @Override
    protected void onStop() {
        // Posts only when a saved value differs from the baseline. For example, with a baseline of
        // notifications on and daily off, if the user turns daily on and then off again, both
        // values match and nothing is sent.
        if(switchesModeHasChanged()){
            sendPreferencesToServer(getPreferencesToJosn());
        }
        super.onStop();
    }

    private void EnableDailyRewardsNotificationSwitchFromIntent() {
        mDailyRewardsNotificationSwitch.setChecked(true);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        shouldCheckForSwitchChanges=true;
        switch (buttonView.getId()) {
            case R.id.settings_notifications_switch:
                mNotificationSwitch.setChecked(isChecked);
                mPreferencesManager.setNotificationsEnabled(isChecked);
                break;
            case R.id.settings_daily_reward_notification_switch:
                mDailyRewardsNotificationSwitch.setChecked(isChecked);
                // Turning the switch off always cancels the scheduler. Turning it on starts the
                // scheduler only for a registered user whose saved flag is still false. That check
                // reads the saved flag before the write below, so moving the write above it would
                // make the check always fail and the scheduler would never start.
                if (!isChecked) {
                    TopitupUtils.cancelDailyRewardsScheduler();
                } else if (mPreferencesManager.isUserRegistered()&&!mPreferencesManager.isDailyRewardsNotificationEnabled()) {
                    TopitupUtils.initDailyRewardsNotificationScheduler();
                }
                mPreferencesManager.setDailyRewardsNotificationEnabled(isChecked);
                break;
        }
    }

    /**
     * No setup is needed when the service connects; this screen reads the service only when
     * posting in onStop.
     */
    @Override
    protected void onServiceInitiated() {

    }

    /**
     * The post is skipped when the base activity has no service; the saved preferences still hold
     * the change.
     */
    private void sendPreferencesToServer(JSONObject jsonObject) {
        if (mService != null) {
            mService.postPreferences(jsonObject);
        }
    }

    /**
     * Either difference is enough. A baseline of (on, off) against saved values of (on, on)
     * returns true; (on, off) against (on, off) returns false.
     */
    private boolean switchesModeHasChanged() {
        boolean shouldPostPreference = false;
        boolean isNotificationModeChanged = mPreferencesManager.isNotificationEnabled() != mNotificationModeOn;
        boolean isDailyNotificationModeChanged = mPreferencesManager.isDailyRewardsNotificationEnabled() != mDailyNotificationModeOn;

            if (isNotificationModeChanged || isDailyNotificationModeChanged) {
                shouldPostPreference = true;
            }

        return shouldPostPreference;
    }

    /**
     * Leaves building the request body to JsonParser, passing this activity as the context.
     */
    private JSONObject getPreferencesToJosn() {
        return JsonParser.preferenceToJson(this);
    }
}
