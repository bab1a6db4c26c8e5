// Stand-in for Google Mobile Ads (play-services-ads): shows no ad, calls no network.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
