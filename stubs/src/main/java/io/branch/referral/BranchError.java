/*
 * Stand-in for the Branch SDK's error report. This stand-in makes its links locally and never
 * fails, so it never creates one.
 */
package io.branch.referral;

public class BranchError {

    private final String mMessage;

    public BranchError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
