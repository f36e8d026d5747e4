/* Stand-in for Google Mobile Ads (not served to this build): see stubs/README.md. */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

/** A banner slot: once a load succeeds it shows a plain coloured bar. */
public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private ResponseInfo responseInfo;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public String getAdUnitId() { return adUnitId; }

    public void setAdSize(AdSize adSize) { this.adSize = adSize; }

    public AdSize getAdSize() { return adSize; }

    public void setAdListener(AdListener listener) { this.adListener = listener; }

    public ResponseInfo getResponseInfo() { return responseInfo; }

    /**
     * The request and its settings are ignored here; the real AdView sends them with the ad
     * request.
     */
    public void loadAd(AdRequest request) {
        StandInAds.load(() -> {
            if (destroyed) return;
            responseInfo = new ResponseInfo("StandInBannerAdapter");
            setBackgroundColor(Color.rgb(255, 193, 7));
            if (adListener != null) adListener.onAdLoaded();
        }, error -> {
            if (!destroyed && adListener != null) adListener.onAdFailedToLoad(error);
        });
    }

    /**
     * Does nothing here, unlike the real AdView, which pauses the ad's processing until resume()
     * is called.
     */
    public void pause() {}

    public void resume() {}

    public void destroy() { destroyed = true; }
}
