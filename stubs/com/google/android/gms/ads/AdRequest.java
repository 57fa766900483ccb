// Stand-in for play-services-ads' AdRequest (pre-20 shape): an opaque request; there is no ad
// network, so it carries nothing. The stand-in's one hook, fill, says whether requests are filled.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    /**
     * Stand-in hook: false (no ad network) makes every load fail with ERROR_CODE_NETWORK_ERROR;
     * true makes every load succeed, as if the network had an ad to fill it with.
     */
    public static boolean fill = false;

    private AdRequest() {
    }

    public static final class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
