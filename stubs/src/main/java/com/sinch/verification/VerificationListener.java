/*
 * Stand-in for the Sinch verification SDK's listener: told how initiation and verification end.
 */
package com.sinch.verification;

public interface VerificationListener {

    void onInitiated();

    void onInitiationFailed(Exception e);

    void onVerified();

    void onVerificationFailed(Exception e);
}
