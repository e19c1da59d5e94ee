/*
 * Stand-in for the AdColony SDK's ad attempt. This stand-in has no ads, so every attempt ends
 * with no fill.
 */
package com.jirbo.adcolony;

public class AdColonyAd {

    protected boolean mNoFill = true;

    public boolean noFill() {
        return mNoFill;
    }
}
