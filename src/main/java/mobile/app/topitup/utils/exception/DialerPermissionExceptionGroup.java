/*
 * Unchecked exception that carries a message and the array of missing permission names, which the
 * getter returns as the stored array itself.
 */
package mobile.app.topitup.utils.exception;

public class DialerPermissionExceptionGroup extends RuntimeException {
    private String[] mMissingPermissions;
    private String mMessage;

    /**
     * Leaves both fields null, so getMissingPermissions returns null.
     */
    public DialerPermissionExceptionGroup() {
    }

    public DialerPermissionExceptionGroup(String message, String[] permissionsMissing) {
        super(message);
        mMessage = message;
        mMissingPermissions = permissionsMissing;
    }

    public String[] getMissingPermissions() {
        return mMissingPermissions;
    }

}
