// Stand-in for the Google Mobile Ads SDK (not rebuilt): an ad error carrying its message.
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
