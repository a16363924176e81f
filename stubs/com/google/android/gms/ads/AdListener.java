// Stand-in for the ads SDK (com.google.android.gms.ads): the callbacks the app overrides.
// The stand-in never calls them, since no ad ever loads or closes.
package com.google.android.gms.ads;

/**
 * Only two callbacks are kept; the SDK's AdListener also has others, such as onAdLoaded and
 * onAdOpened.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
