/*
 * Stand-in for the AppLovin SDK's ad. This stand-in never loads one.
 */
package com.applovin.sdk;

public interface AppLovinAd {
}
