/*
 * Stand-in for the Sinch verification SDK's CodeInterceptionException: the verification code could not be intercepted automatically.
 */
package com.sinch.verification;

public class CodeInterceptionException extends Exception {

    public CodeInterceptionException(String message) {
        super(message);
    }
}
