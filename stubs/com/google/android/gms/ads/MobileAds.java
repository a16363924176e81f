// Stand-in for the ads SDK (com.google.android.gms.ads): no ad service is rebuilt here.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /** Nothing to set up: the stand-in serves no ads. */
    public static void initialize(Context context) {
    }
}
