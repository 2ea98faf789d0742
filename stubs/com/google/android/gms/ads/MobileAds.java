// Stand-in for the Google Mobile Ads SDK (not rebuilt): initialisation completes at once.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Calls back at once, unlike the SDK, which completes initialisation asynchronously.
        listener.onInitializationComplete(new InitializationStatus());
    }
}
