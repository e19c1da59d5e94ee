package mobile.app.topitup.UI.activity.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import mobile.app.topitup.service.RequestsHandlingService;

/**
 * Base of the app's screens: binds RequestsHandlingService while the activity lives. mService is
 * null until the service connects; onServiceInitiated() is called once it is set.
 */
public abstract class TopitappBaseActivity extends AppCompatActivity {

    protected RequestsHandlingService mService;

    private boolean mBound = false;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof RequestsHandlingService.LocalBinder) {
                mService = ((RequestsHandlingService.LocalBinder) binder).getService();
                onServiceInitiated();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    /**
     * Called once the service is bound and mService is set.
     */
    protected abstract void onServiceInitiated();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBound = bindService(new Intent(this, RequestsHandlingService.class), mConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
        mService = null;
        super.onDestroy();
    }

    /**
     * Colours the action bar with the given colour resource.
     */
    protected void initUsageStats(int colorRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, colorRes)));
        }
    }
}
