/*
 * Stand-in for the Sinch verification SDK's IncorrectCodeException: a wrong verification code was given.
 */
package com.sinch.verification;

public class IncorrectCodeException extends Exception {

    public IncorrectCodeException(String message) {
        super(message);
    }
}
