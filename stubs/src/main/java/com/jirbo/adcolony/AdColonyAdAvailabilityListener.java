/*
 * Stand-in for the AdColony SDK's availability listener: told when a zone's ads become available
 * or run out. This stand-in never has ads, so it never calls it.
 */
package com.jirbo.adcolony;

public interface AdColonyAdAvailabilityListener {

    void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}
