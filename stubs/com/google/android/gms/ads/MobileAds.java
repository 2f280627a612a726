// Stand-in for Google Mobile Ads' MobileAds: takes the request configuration; reaches no server.
package com.google.android.gms.ads;

public class MobileAds {
    /**
     * This is ignored here, unlike the real call, which applies the configuration to later ad
     * requests.
     */
    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
