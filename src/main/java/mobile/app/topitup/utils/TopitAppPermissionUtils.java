/*
 * Checks that the contacts read and write permissions are granted before registration goes on. It
 * collects every denied permission and reports them together rather than stopping at the first
 * one.
 */
package mobile.app.topitup.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;

import mobile.app.topitup.R;
import mobile.app.topitup.utils.exception.DialerPermissionExceptionGroup;

public class TopitAppPermissionUtils {

    /**
     * Returns normally when both permissions are granted. Otherwise it throws
     * DialerPermissionExceptionGroup with the localized message and the denied permissions, kept
     * in the order listed here. For example, the array holds only WRITE_CONTACTS when
     * READ_CONTACTS is already granted.
     */
    public static void checkRequiredPermissionsRegistrationActivity(Context context) throws DialerPermissionExceptionGroup {
        String [] requiredPermissions = new String[] {
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CONTACTS
        };

        ArrayList<String> missingPermissions = new ArrayList<>();
        for (String permission : requiredPermissions) {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }

        if (missingPermissions.size() > 0) {
            throw new DialerPermissionExceptionGroup(
                    context.getResources().getString(R.string.toast_missing_required_permissions),
                    missingPermissions.toArray(new String[missingPermissions.size()])
            );
        }
    }
}
