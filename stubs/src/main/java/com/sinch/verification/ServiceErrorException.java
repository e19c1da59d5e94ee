/*
 * Stand-in for the Sinch verification SDK's ServiceErrorException: the verification service failed or could not be reached.
 */
package com.sinch.verification;

public class ServiceErrorException extends Exception {

    public ServiceErrorException(String message) {
        super(message);
    }
}
