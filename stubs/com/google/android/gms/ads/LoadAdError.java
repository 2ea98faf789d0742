// Stand-in for the Google Mobile Ads SDK (not rebuilt): a load failure, only ever printed.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
