package com.dralero.wila.util;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Ads run in test mode only: banners with test requests.
 */
public class AdHelper {

    public static void configureAd(AdView adView, String adUnitId) {
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(adUnitId);
    }

    public static void loadAdRequest(AdView adView) {
        AdRequest request = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();
        adView.loadAd(request);
    }

    public static boolean isTestMode() {
        return Boolean.parseBoolean(System.getProperty("wila.ads.test_mode", "true"));
    }
}
