package mobile.app.topitup.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mobile.app.topitup.application.PreferencesManager;
import mobile.app.topitup.server.utils.RequestConstants;

/**
 * Receives Play's install referrer. A referrer that starts with REFERRER_KEYWORD is a friend's
 * invitation (sent as a referral after registration); any other is a campaign's id (sent as a
 * CPA report).
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer == null || referrer.isEmpty()) {
            return;
        }
        PreferencesManager preferencesManager = PreferencesManager.getInstance(context);
        if (referrer.startsWith(RequestConstants.REFERRER_KEYWORD)) {
            preferencesManager.setInstallReferrer(referrer);
        } else {
            preferencesManager.setCpaReferrer(referrer);
        }
    }
}
